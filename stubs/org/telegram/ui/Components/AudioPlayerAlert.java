/*
 * Stand-in host (the chat client cannot be had here): the music player sheet with its options
 * button. Its construction and show run through the stand-in framework, as the module hooks them.
 */
package org.telegram.ui.Components;

import android.content.Context;

import io.github.libxposed.api.StandInFramework;

import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class AudioPlayerAlert extends BottomSheet {
    public ActionBarMenuItem optionsButton;

    public AudioPlayerAlert(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, true, resourcesProvider);
        try {
            StandInFramework.call(AudioPlayerAlert.class.getConstructor(Context.class, Theme.ResourcesProvider.class),
                    this, new Object[]{context, resourcesProvider}, args -> {
                        optionsButton = new ActionBarMenuItem(context);
                        return null;
                    });
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void show() {
        try {
            StandInFramework.call(AudioPlayerAlert.class.getMethod("show"), this, new Object[0], args -> {
                super.show();
                return null;
            });
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
