// Stand-in for the Facebook SDK's CallbackManager: an activity forwards its onActivityResult here
// so the SDK can finish a login. This stand-in's login needs no other activity, so no result is
// ever the SDK's and onActivityResult returns false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
