// Stand-in for Unity's UnityPlayerActivity: a plain Activity. Unity's engine and player are not
// part of this project; the game's native layer only needs the activity it runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
