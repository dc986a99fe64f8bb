/*
 * Turns a string error code into display text: codes "-1000" through "-1034" each map to a fixed
 * message, mostly Chinese with a few English ones. Any other code comes back unchanged, and null
 * comes back as an empty string. The class holds no state, so one instance can serve any caller.
 */
package com.melberex.finance.trading.errors;

public class ErrorMessages {
    //返回传入的错误代码的中文描述
    public String getErrorMessage(String errorCode) {
        // Seeds the result with the raw code so unknown codes fall through: "-2000" returns
        // "-2000", and null returns "" rather than null.
        String cc = (errorCode == null ? "" : errorCode);
        if ("-1000".equals(errorCode)) {
            cc = "手数不合法";
        } else if ("-1001".equals(errorCode)) {
            cc = "itemConfigInfo is null";
        } else if ("-1002".equals(errorCode)) {
            cc = "交易被拒绝";
        } else if ("-1003".equals(errorCode)) {
            cc = "订单已平仓";
        } else if ("-1004".equals(errorCode)) {
            cc = "订单已撤销";
        } else if ("-1005".equals(errorCode)) {
            cc = "已达到最大持仓和委托单数";
        } else if ("-1006".equals(errorCode)) {
            cc = "所修改的指价单止损止盈和原来一致";
        } else if ("-1007".equals(errorCode)) {
            cc = "你的账号已经被移除";
        } else if ("-1008".equals(errorCode)) {
            cc = "您的交易金额不足";
        } else if ("-1009".equals(errorCode)) {
            cc = "没有行情数据";
        } else if ("-1010".equals(errorCode)) {
            cc = "行情异常，请稍候再试";
        } else if ("-1011".equals(errorCode)) {
            cc = "超过允许成交的最大点差";
        } else if ("-1012".equals(errorCode)) {
            cc = "非法指价建仓价格";
        } else if ("-1013".equals(errorCode)) {
            cc = "订单信息验证失败";
        } else if ("-1014".equals(errorCode)) {
            cc = "当前为闭市时间";
        } else if ("-1015".equals(errorCode)) {
            cc = "当前时间不允许交易";
        } else if ("-1016".equals(errorCode)) {
            cc = "没有结算数据";
        } else if ("-1017".equals(errorCode)) {
            cc = "Account is OnLine";
        } else if ("-1018".equals(errorCode)) {
            cc = "PlaceOrder ok.";
        } else if ("-1019".equals(errorCode)) {
            cc = "登录过期,请重新登录";
        } else if ("-1020".equals(errorCode)) {
            cc = "未登录，请先登录";
        } else if ("-1021".equals(errorCode)) {
            cc = "登陆请求参数错误";
        } else if ("-1022".equals(errorCode)) {
            cc = "token error";
        } else if ("-1023".equals(errorCode)) {
            cc = "手数不可为空";
        } else if ("-1024".equals(errorCode)) {
            cc = "手数必须为正整数";
        } else if ("-1025".equals(errorCode)) {
            cc = "价格不可为空";
        } else if ("-1026".equals(errorCode)) {
            cc = "请求参数中订单类型有误";
        } else if ("-1027".equals(errorCode)) {
            cc = "订单参数有误";
        } else if ("-1028".equals(errorCode)) {
            cc = "Token丢失";
        } else if ("-1029".equals(errorCode)) {
            cc = "修改密码成功";
        } else if ("-1030".equals(errorCode)) {
            cc = "修改密码请求参数有误";
        } else if ("-1031".equals(errorCode)) {
            cc = "密码格式错误";
        } else if ("-1032".equals(errorCode)) {
            cc = "密码输入错误";
        } else if ("-1033".equals(errorCode)) {
            cc = "用户不存在";
        } else if ("-1034".equals(errorCode)) {
            cc = "账户被删除";
        }
        // When no branch matched, this is still the value set before the chain, so callers always
        // get a non-null string.
        return cc;
    }
}
