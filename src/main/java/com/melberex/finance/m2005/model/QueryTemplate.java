package com.melberex.finance.m2005.model;

/**
 * The custom.php query of the five binary options products (market|code, in the order of the
 * screen's list); the caller fills PA_TIME and PA_KEY and sends each "|" as %7C.
 */
public class QueryTemplate {

    public static final String template = "custom.php?excode=custom"
            + "&code=WGJS|XAU,WGJS|XAG,WH|EURUSD,WH|AUDUSD,WH|USDJPY&time=PA_TIME&key=PA_KEY";
}
