package de.tortador.newsapp;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (the app's screen flippers) run its own code under Robolectric, whose default
 * shadow switches children without their animations. The app goes on from the splash when the
 * flip's animation ends.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
