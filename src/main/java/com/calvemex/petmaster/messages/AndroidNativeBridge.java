package com.calvemex.petmaster.messages;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity that Unity's player runs in. GameActivity adds the bridge methods that the Unity
 * side calls.
 */
public class AndroidNativeBridge extends UnityPlayerActivity {
}
