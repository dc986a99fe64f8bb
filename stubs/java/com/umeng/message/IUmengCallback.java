// Stand-in for the Umeng push SDK: the answer to enabling or disabling push. Nothing leaves the
// machine.
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String s, String s1);
}
