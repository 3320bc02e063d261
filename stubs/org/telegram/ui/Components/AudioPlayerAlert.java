/*
 * Stand-in host (the chat client cannot be had here): the music player sheet with its options
 * button. Its construction and show run through the stand-in framework, as the module hooks them.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Color;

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
                        createOptionsButton(context);
                        return null;
                    });
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The options button, drawn in the sheet's text colour, opens its menu just below itself. */
    private void createOptionsButton(Context context) {
        optionsButton = new ActionBarMenuItem(context);
        optionsButton.setIconColor(Color.BLACK);
        optionsButton.setAdditionalYOffset(-8);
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
