package com.melberex.finance.a1003.model;

/**
 * The reply of gold_brand.php (ApiService.getGoldBrand); no screen reads its fields.
 */
public class GoldShop {
}
