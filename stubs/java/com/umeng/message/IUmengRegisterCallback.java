// Stand-in for the Umeng push SDK: the answer to a device registration. Nothing leaves the machine.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String s, String s1);
}
