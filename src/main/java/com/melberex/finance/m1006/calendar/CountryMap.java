/*
 * Builds three fixed string tables in the constructor and exposes two of them, so a Chinese
 * country name shown in the UI can be turned into a flag drawable id. The lookup takes two steps:
 * reverseNames turns a Chinese name or alias into an internal key, then flagIds turns that key
 * into a resource id. The key strings are the only link between the tables, so every table must
 * spell a key exactly the same way. Each instance rebuilds its own tables, and the getters hand
 * out the live maps, so changes a caller makes are seen by later lookups on that instance.
 */
package com.melberex.finance.m1006.calendar;

import com.melberex.finance.R;

import java.util.HashMap;

public class CountryMap {

    /**
     * Maps an internal key to its Chinese display name. It is filled once in the constructor with
     * the same keys used in flagIds.
     */
    private HashMap<String, String> countryNames = new HashMap<String, String>();
    /**
     * Maps a Chinese name or alias to an internal key. Several names may share one key, so this is
     * not a strict inverse of countryNames.
     */
    private HashMap<String, String> reverseNames = new HashMap<String, String>();
    /**
     * Maps an internal key to a drawable resource id. Values are boxed Integers, so a missing key
     * reads as null rather than zero.
     */
    private HashMap<String, Integer> flagIds   = new HashMap<String, Integer>();

    /**
     * The three blocks below fill separate maps, so their order does not matter. Within one map, a
     * second put with the same key would silently replace the earlier value.
     */
    public CountryMap() {

        // country names
        countryNames.put("angola",  "安哥拉");
        // Keys are lowercase strings with underscores. HashMap matching is exact and
        // case-sensitive, so "Australia" would not find this entry.
        countryNames.put("australia", "澳大利亚");
        countryNames.put("austria", "奥地利");
        countryNames.put("belgium", "比利时");
        countryNames.put("brazil",  "巴西");
        countryNames.put("canada",  "加拿大");
        countryNames.put("chile",   "智利");
        countryNames.put("china",   "中国");
        countryNames.put("danish",  "丹麦");
        // "european_union" and "euro_union" are separate keys with separate names and flags,
        // because lookup never matches on a prefix.
        countryNames.put("european_union",  "欧盟");
        countryNames.put("euro_union", "欧元区");
        countryNames.put("french",  "法国");
        countryNames.put("germany", "德国");
        countryNames.put("greece",  "希腊");
        countryNames.put("hong_kong","香港");
        countryNames.put("indea",  "印度");
        countryNames.put("indonesia",   "印尼");
        countryNames.put("iran",    "伊朗");
        countryNames.put("iraq",    "伊拉克");
        countryNames.put("israel",  "以色列");
        countryNames.put("italy",   "意大利");
        countryNames.put("japan",   "日本");
        // "korea_south" and "korea" are distinct keys; a lookup of "korea" never returns the entry
        // for "korea_south".
        countryNames.put("korea_south", "韩国");
        countryNames.put("korea",      "朝鲜");
        countryNames.put("kuwait",     "科威特");
        countryNames.put("libya",      "利比亚");
        countryNames.put("new_zealand","新西兰");
        countryNames.put("norway",     "挪威");
        // Entries need not be countries. Any key that appears here, in flagIds and in reverseNames
        // takes part in the flag lookup in the same way.
        countryNames.put("oecd",       "经济合作与发展组织");
        countryNames.put("portugal",   "葡萄牙");
        countryNames.put("russia",     "俄罗斯");
        countryNames.put("saudi_arabia","沙特阿拉伯");
        countryNames.put("singapore",  "新加坡");
        countryNames.put("south_africa", "南非");
        countryNames.put("spain",      "西班牙");
        countryNames.put("sweden",     "瑞典");
        countryNames.put("switzerland","瑞士");
        countryNames.put("syria",    "叙利亚");
        countryNames.put("taiwan",   "台湾");
        countryNames.put("thailand", "泰国");
        countryNames.put("irish",   "爱尔兰");
        countryNames.put("uk",      "英国");
        countryNames.put("ukraine", "乌克兰");
        countryNames.put("usa",     "美国");
        countryNames.put("venezuela",   "委内瑞拉");
        countryNames.put("iceland", "冰岛");
        countryNames.put("mexicanos", "墨西哥");
        countryNames.put("vietnam", "越南");
        countryNames.put("turkey",  "土耳其");
        countryNames.put("slovak",  "斯洛伐克");
        countryNames.put("peru",    "秘鲁");
        countryNames.put("zimbabwe", "津巴布韦");
        countryNames.put("slovenia", "斯洛文尼亚");
        countryNames.put("luxembourg", "卢森堡");
        countryNames.put("finland", "芬兰");
        countryNames.put("arab_emirates", "阿联酋");
        countryNames.put("estonia", "爱沙尼亚");

        // flag images
        flagIds.put("angola", R.drawable.flag_angola);
        // A key given a flag here must also be the target of some reverseNames entry, or no
        // displayed name can reach it. For example, 澳大利亚 and 澳洲 both lead to "australia" and so to
        // R.drawable.flag_australia.
        flagIds.put("australia", R.drawable.flag_australia);
        flagIds.put("austria", R.drawable.flag_austria);
        flagIds.put("belgium", R.drawable.flag_belgium);
        flagIds.put("brazil", R.drawable.flag_brazil);
        flagIds.put("canada", R.drawable.flag_canada);
        flagIds.put("chile", R.drawable.flag_chile);
        flagIds.put("china", R.drawable.flag_china);
        flagIds.put("danish", R.drawable.flag_danish);
        flagIds.put("european_union", R.drawable.flag_european_union);
        flagIds.put("euro_union", R.drawable.flag_euro_union);
        flagIds.put("french", R.drawable.flag_fance);
        flagIds.put("germany", R.drawable.flag_germany);
        flagIds.put("greece", R.drawable.flag_greece);
        flagIds.put("hong_kong", R.drawable.flag_hong_kong);
        flagIds.put("indea", R.drawable.flag_indea);
        flagIds.put("indonesia", R.drawable.flag_indonesia);
        flagIds.put("iran", R.drawable.flag_iran);
        flagIds.put("iraq", R.drawable.flag_iraq);
        flagIds.put("israel", R.drawable.flag_israel);
        flagIds.put("italy", R.drawable.flag_italy);
        flagIds.put("japan", R.drawable.flag_japan);
        flagIds.put("korea_south", R.drawable.flag_korea_south);
        flagIds.put("korea", R.drawable.flag_korea);
        flagIds.put("kuwait", R.drawable.flag_kuwait);
        flagIds.put("libya", R.drawable.flag_libya);
        flagIds.put("new_zealand", R.drawable.flag_new_zealand);
        // A key and its drawable are tied only by this put: the key "norway" maps to
        // flag_norwegian, so renaming a drawable means changing only its line here.
        flagIds.put("norway", R.drawable.flag_norwegian);
        flagIds.put("oecd", R.drawable.flag_oecd);
        flagIds.put("portugal", R.drawable.flag_portugal);
        flagIds.put("russia", R.drawable.flag_russia);
        flagIds.put("saudi_arabia", R.drawable.flag_saudi_arabia);
        flagIds.put("singapore", R.drawable.flag_singapore);
        flagIds.put("south_africa", R.drawable.flag_south_africa);
        flagIds.put("spain", R.drawable.flag_spain);
        flagIds.put("sweden", R.drawable.flag_sweden);
        flagIds.put("switzerland", R.drawable.flag_switzerland);
        flagIds.put("syria", R.drawable.flag_syria);
        flagIds.put("taiwan", R.drawable.flag_taiwan);
        flagIds.put("thailand", R.drawable.flag_thailand);
        flagIds.put("irish", R.drawable.flag_irish);
        flagIds.put("uk", R.drawable.flag_uk);
        flagIds.put("ukraine", R.drawable.flag_ukraine);
        flagIds.put("usa", R.drawable.flag_usa);
        flagIds.put("venezuela", R.drawable.flag_venezuela);
        flagIds.put("iceland", R.drawable.flag_iceland);
        flagIds.put("mexicanos", R.drawable.flag_mexicanos);
        flagIds.put("vietnam", R.drawable.flag_vietnam);
        flagIds.put("turkey", R.drawable.flag_turkey);
        flagIds.put("slovak", R.drawable.flag_slovak);
        flagIds.put("peru", R.drawable.flag_peru);
        flagIds.put("zimbabwe", R.drawable.flag_zimbabwe);
        flagIds.put("slovenia", R.drawable.flag_slovenia);
        flagIds.put("luxembourg", R.drawable.flag_luxembourg);
        flagIds.put("finland", R.drawable.flag_finland);
        flagIds.put("arab_emirates", R.drawable.flag_arab_emirates);
        flagIds.put("estonia", R.drawable.flag_estonia);

        // reverse names
        reverseNames.put("安哥拉", "angola");
        reverseNames.put("澳大利亚", "australia");
        // This is an alias: both Chinese spellings resolve to "australia", so either one in the
        // data gets the same flag.
        reverseNames.put("澳洲", "australia");
        reverseNames.put("奥地利", "austria");
        reverseNames.put("比利时", "belgium");
        reverseNames.put("巴西", "brazil");
        reverseNames.put("加拿大", "canada");
        reverseNames.put("智利", "chile");
        // Worked lookup: "中国" gives "china" here, and flagIds.get("china") then gives
        // R.drawable.flag_china.
        reverseNames.put("中国", "china");
        reverseNames.put("丹麦", "danish");
        reverseNames.put("欧盟", "european_union");
        reverseNames.put("欧元区", "euro_union");
        reverseNames.put("法国", "french");
        reverseNames.put("德国", "germany");
        reverseNames.put("希腊", "greece");
        reverseNames.put("香港", "hong_kong");
        reverseNames.put("印度", "indea");
        reverseNames.put("印尼", "indonesia");
        reverseNames.put("伊朗", "iran");
        reverseNames.put("伊拉克", "iraq");
        reverseNames.put("以色列", "israel");
        reverseNames.put("意大利", "italy");
        reverseNames.put("日本", "japan");
        reverseNames.put("韩国", "korea_south");
        reverseNames.put("朝鲜", "korea");
        reverseNames.put("科威特", "kuwait");
        reverseNames.put("利比亚", "libya");
        reverseNames.put("新西兰", "new_zealand");
        reverseNames.put("挪威", "norway");
        reverseNames.put("经济合作与发展组织", "oecd");
        // The Latin-letter name is accepted only in upper case; "oecd" or "Oecd" would miss this
        // table and get no flag.
        reverseNames.put("OECD", "oecd");
        reverseNames.put("葡萄牙", "portugal");
        reverseNames.put("俄罗斯", "russia");
        reverseNames.put("沙特阿拉伯", "saudi_arabia");
        reverseNames.put("新加坡", "singapore");
        reverseNames.put("南非", "south_africa");
        reverseNames.put("西班牙", "spain");
        reverseNames.put("瑞典", "sweden");
        reverseNames.put("瑞士", "switzerland");
        reverseNames.put("叙利亚", "syria");
        reverseNames.put("台湾", "taiwan");
        reverseNames.put("泰国", "thailand");
        reverseNames.put("爱尔兰", "irish");
        reverseNames.put("英国", "uk");
        reverseNames.put("乌克兰", "ukraine");
        reverseNames.put("美国", "usa");
        reverseNames.put("委内瑞拉", "venezuela");
        reverseNames.put("冰岛", "iceland");
        reverseNames.put("墨西哥", "mexicanos");
        reverseNames.put("越南", "vietnam");
        reverseNames.put("土耳其", "turkey");
        reverseNames.put("斯洛伐克", "slovak");
        reverseNames.put("秘鲁", "peru");
        reverseNames.put("津巴布韦", "zimbabwe");
        reverseNames.put("斯洛文尼亚", "slovenia");
        reverseNames.put("卢森堡", "luxembourg");
        reverseNames.put("芬兰", "finland");
        reverseNames.put("阿联酋", "arab_emirates");
        reverseNames.put("爱沙尼亚", "estonia");
    }

    /**
     * Returns the field itself, not a copy. A caller that puts or removes entries changes the
     * table for every later lookup on this instance.
     */
    public HashMap<String, Integer> getFlagIds() {
        return flagIds;
    }

    /**
     * Also returns the live map. A name that is not present gives null, and flagIds.get(null) then
     * gives null as well, since HashMap allows a null key and none is stored.
     */
    public HashMap<String, String> getReverseNames() {
        return reverseNames;
    }
}
