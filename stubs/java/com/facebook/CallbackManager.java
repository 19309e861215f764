// Stand-in for the Facebook SDK's callback manager (the social sign-in service cannot be reached here). The
// stand-in's screens are dialogs that answer their callbacks themselves, so no activity result is theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
