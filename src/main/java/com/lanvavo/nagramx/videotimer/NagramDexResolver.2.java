/*
 * Locates UI classes of the host app inside its dex by their shape (strings they use, superclass,
 * interfaces, method names, field types and counts) and records each hit in the shared
 * ResolverState under a fixed qualified name. The work is one chain: a class found early
 * (ChatActivity, ActionBarMenuItem, AudioPlayerAlert, SpeedIconDrawable, PhotoViewer) supplies
 * names or members used to find later ones, so each dependent step is skipped when what it needs
 * is null. Candidates gathered by loops go through state.unique with a label. putClass,
 * putFieldClass, putReturnClass and putMethod record a result and also return it, so the return
 * value is what later steps null-check.
 */
package com.lanvavo.nagramx.videotimer;

import android.graphics.drawable.Drawable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.enums.MatchType;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

/**
 * Has no fields of its own; every result is written to and read from the ResolverState passed in.
 */
final class NagramDexResolver {

    /**
     * The order of steps matters because later matchers embed names from earlier results; for
     * example the Theme query needs the ResourcesProvider name, and the ItemOptions query needs
     * the popup layout name read from ActionBarMenuItem.
     */
    private static void resolveUiClasses(ResolverState state) {
        // ChatActivity is matched by two strings it references, each compared with Equals rather
        // than as a substring.
        ClassData chatActivity = state.putClass("org.telegram.ui.ChatActivity", state.findUniqueClass("ChatActivity", FindClass.create().matcher(ClassMatcher.create().usingStrings(Arrays.asList("ChatActivity didReceiveNewMessages start", "PreviewForwardMessagesCount"), StringMatchType.Equals))));
        // BaseFragment is not searched for; it is ChatActivity's direct superclass, and it stays
        // null when either of them is missing.
        ClassData baseFragment = chatActivity == null || chatActivity.getSuperClass() == null ? null : state.putClass("org.telegram.ui.ActionBar.BaseFragment", chatActivity.getSuperClass());
        // ActionBar and the ResourcesProvider interface are taken from the declared types of
        // BaseFragment's fields named actionBar and resourceProvider.
        ClassData actionBar = baseFragment == null ? null : state.putFieldClass("org.telegram.ui.ActionBar.ActionBar", baseFragment, "actionBar");
        ClassData resourcesProvider = baseFragment == null ? null : state.putFieldClass("org.telegram.ui.ActionBar.Theme$ResourcesProvider", baseFragment, "resourceProvider");
        // ThemeColors depends on nothing earlier and is found from two exact strings alone.
        state.putClass("org.telegram.ui.ActionBar.ThemeColors", state.findUniqueClass("ThemeColors", FindClass.create().matcher(ClassMatcher.create().usingStrings(Arrays.asList("wallpaperFileOffset", "dialogBackground"), StringMatchType.Equals))));
        if (resourcesProvider != null) {
            List<ClassData> providers = new ArrayList<>();
            // Every class implementing ResourcesProvider is scanned, and each is added at most
            // once thanks to the break below.
            for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().addInterface(resourcesProvider.getName())))) {
                // The dark theme provider is recognised by two color constants it uses
                for (MethodData method : clazz.getMethods()) {
                    if (state.hasInt(method, 0xB2000000) && state.hasInt(method, 0xC1000000)) {
                        providers.add(clazz);
                        break;
                    }
                }
            }
            // If several implementations use both constants, the choice is left to state.unique.
            state.putClass("org.telegram.ui.Stories.DarkThemeResourceProvider", state.unique(providers, "DarkThemeResourceProvider"));
            // Theme is the class owning a static method (int, ResourcesProvider) returning
            // java.lang.Integer; Contains lets other modifiers sit beside static, but the boxed
            // return type means a method returning primitive int does not match.
            state.putClass("org.telegram.ui.ActionBar.Theme", state.findUniqueClass("Theme", FindClass.create().matcher(ClassMatcher.create().addMethod(MethodMatcher.create().modifiers(Modifier.STATIC, MatchType.Contains).paramTypes("int", resourcesProvider.getName()).returnType(Integer.class.getName())))));
        }

        // ActionBarMenuItem must extend FrameLayout directly and declare getIconView,
        // getPopupLayout and setShowedFromBottom.
        ClassData actionBarMenuItem = state.putClass(
            "org.telegram.ui.ActionBar.ActionBarMenuItem",
            state.findUniqueClass("ActionBarMenuItem", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addMethod(MethodMatcher.create().name("getIconView")).addMethod(MethodMatcher.create().name("getPopupLayout")).addMethod(MethodMatcher.create().name("setShowedFromBottom"))))
        );
        // Fallback name for the popup layout, kept when ActionBarMenuItem is not found or has no
        // zero-argument getPopupLayout; it feeds the ItemOptions field-type query further down.
        String popupLayoutClassName = "org.telegram.ui.ActionBar.ActionBarPopupWindow$ActionBarPopupWindowLayout";
        if (actionBarMenuItem != null) {
            List<ClassData> menus = new ArrayList<>();
            for (FieldData field : actionBarMenuItem.getFields()) {
                String typeName = field.getTypeName();
                // Only final fields whose type belongs to the app are considered; a candidate is
                // kept when its direct superclass is LinearLayout.
                if (Modifier.isFinal(field.getModifiers()) && state.isAppType(typeName)) {
                    ClassData clazz = state.getClass(typeName);
                    if (clazz != null && clazz.getSuperClass() != null && "android.widget.LinearLayout".equals(clazz.getSuperClass().getName())) {
                        menus.add(clazz);
                    }
                }
            }
            state.putClass("org.telegram.ui.ActionBar.ActionBarMenu", state.unique(menus, "ActionBarMenu"));
            // RLottieImageView is recorded as the return type of ActionBarMenuItem.getIconView.
            state.putReturnClass("org.telegram.ui.Components.RLottieImageView", actionBarMenuItem, "getIconView");
            for (MethodData method : actionBarMenuItem.getMethods()) {
                // Only the zero-argument getPopupLayout counts, and the first one found sets the
                // popup layout name.
                if ("getPopupLayout".equals(method.getName()) && method.getParamCount() == 0) {
                    popupLayoutClassName = method.getReturnTypeName();
                    break;
                }
            }
        }
        // ActionBarMenuSubItem is found on its own from a FrameLayout superclass and four method
        // names.
        state.putClass(
            "org.telegram.ui.ActionBar.ActionBarMenuSubItem",
            state.findUniqueClass("ActionBarMenuSubItem", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addMethod(MethodMatcher.create().name("setSubtext")).addMethod(MethodMatcher.create().name("setSelectorColor")).addMethod(MethodMatcher.create().name("setRightIcon")).addMethod(MethodMatcher.create().name("setCheckColor"))))
        );

        // AudioPlayerCell needs a field of type RadialProgress2 besides the three named methods.
        ClassData audioPlayerCell = state.putClass(
            "org.telegram.ui.Cells.AudioPlayerCell",
            state.findUniqueClass("AudioPlayerCell", FindClass.create().matcher(ClassMatcher.create().addFieldForType("org.telegram.ui.Components.RadialProgress2").addMethod(MethodMatcher.create().name("getMessageObject")).addMethod(MethodMatcher.create().name("getObserverTag")).addMethod(MethodMatcher.create().name("updateColors"))))
        );
        // AudioPlayerAlert is queried only after the cell is known, because one of its methods
        // must invoke a method declared in AudioPlayerCell.
        ClassData audioPlayerAlert = audioPlayerCell == null
            ? null
            : state.putClass(
                "org.telegram.ui.Components.AudioPlayerAlert",
                state.findUniqueClass("AudioPlayerAlert", FindClass.create().matcher(ClassMatcher.create().addMethod(MethodMatcher.create().name("getObserverTag")).addMethod(MethodMatcher.create().name("didReceivedNotification")).addMethod(MethodMatcher.create().name("onBackPressed")).addMethod(MethodMatcher.create().addInvoke(MethodMatcher.create().declaredClass(audioPlayerCell.getName())))))
            );
        if (audioPlayerAlert != null && audioPlayerAlert.getSuperClass() != null) {
            // BottomSheet is recorded as AudioPlayerAlert's direct superclass.
            state.putClass("org.telegram.ui.ActionBar.BottomSheet", audioPlayerAlert.getSuperClass());
        }

        // NumberPicker is matched as a direct LinearLayout subclass with four picker methods.
        state.putClass(
            "org.telegram.ui.Components.NumberPicker",
            state.findUniqueClass("NumberPicker", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.LinearLayout").addMethod(MethodMatcher.create().name("getValue")).addMethod(MethodMatcher.create().name("setAllItemsCount")).addMethod(MethodMatcher.create().name("setWrapSelectorWheel")).addMethod(MethodMatcher.create().name("setMaxValue"))))
        );

        ClassData seekBarView = state.putClass(
            "org.telegram.ui.Components.SeekBarView",
            state.findUniqueClass("SeekBarView", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addMethod(MethodMatcher.create().name("setDelegate")).addMethod(MethodMatcher.create().name("setReportChanges")).addMethod(MethodMatcher.create().name("setOuterColor")).addMethod(MethodMatcher.create().name("setInnerColor"))))
        );
        if (seekBarView != null) {
            for (MethodData method : seekBarView.getMethods()) {
                if ("setDelegate".equals(method.getName()) && method.getParamCount() == 1) {
                    // The delegate interface is the declared type of the single parameter of the
                    // first one-argument setDelegate.
                    state.putClass("org.telegram.ui.Components.SeekBarView$SeekBarViewDelegate", state.getClass(method.getParamTypeNames().get(0)));
                    break;
                }
            }
        }

        List<ClassData> backupImageViews = new ArrayList<>();
        // Among View subclasses with these three methods, only one that declares exactly two
        // ImageReceiver fields is kept; a class with one or three such fields is dropped.
        for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass("android.view.View").addMethod(MethodMatcher.create().name("setRoundRadius")).addMethod(MethodMatcher.create().name("getImageReceiver")).addMethod(MethodMatcher.create().name("setImageDrawable"))))) {
            int imageReceivers = 0;
            for (FieldData field : clazz.getFields()) {
                if ("org.telegram.messenger.ImageReceiver".equals(field.getTypeName())) {
                    imageReceivers++;
                }
            }
            if (imageReceivers == 2) {
                backupImageViews.add(clazz);
            }
        }
        state.putClass("org.telegram.ui.Components.BackupImageView", state.unique(backupImageViews, "BackupImageView"));

        // SpeedIconDrawable extends Drawable, implements Drawable.Callback and uses the string "X"
        // as an exact constant.
        ClassData speedIconDrawable = state.putClass(
            "org.telegram.ui.Components.SpeedIconDrawable",
            state.findUniqueClass("SpeedIconDrawable", FindClass.create().matcher(ClassMatcher.create().superClass("android.graphics.drawable.Drawable").addInterface("android.graphics.drawable.Drawable$Callback").addEqString("X")))
        );
        if (speedIconDrawable != null) {
            List<ClassData> animatedTextDrawables = new ArrayList<>();
            for (FieldData field : speedIconDrawable.getFields()) {
                // Any field of app type other than SpeedIconDrawable itself becomes an
                // AnimatedTextDrawable candidate, so a second such field type adds a second
                // candidate for unique to settle.
                if (state.isAppType(field.getTypeName()) && !field.getTypeName().equals(speedIconDrawable.getName())) {
                    ClassData clazz = state.getClass(field.getTypeName());
                    if (clazz != null) {
                        animatedTextDrawables.add(clazz);
                    }
                }
            }
            state.putClass("org.telegram.ui.Components.AnimatedTextDrawable", state.unique(animatedTextDrawables, "AnimatedTextDrawable"));
        }

        // Stays null unless both AudioPlayerAlert and SpeedIconDrawable were found, and the
        // PhotoProgressView step below needs it.
        ClassData playPauseDrawable = null;
        if (audioPlayerAlert != null && speedIconDrawable != null) {
            List<ClassData> playPauseDrawables = new ArrayList<>();
            for (FieldData field : audioPlayerAlert.getFields()) {
                String typeName = field.getTypeName();
                // SpeedIconDrawable is excluded by name, since it is also a Drawable field type of
                // the alert.
                if (state.isAppType(typeName) && !typeName.equals(speedIconDrawable.getName())) {
                    ClassData clazz = state.getClass(typeName);
                    // A candidate's direct superclass must be Drawable and it must have exactly
                    // one instance method taking (boolean, boolean); two such overloads give a
                    // count of 2 and drop the class.
                    if (clazz != null && clazz.getSuperClass() != null && Drawable.class.getName().equals(clazz.getSuperClass().getName()) && state.methods(clazz, method -> !state.isStatic(method) && method.getParamTypeNames().equals(Arrays.asList("boolean", "boolean"))).size() == 1) {
                        playPauseDrawables.add(clazz);
                    }
                }
            }
            playPauseDrawable = state.putClass("org.telegram.ui.Components.PlayPauseDrawable", state.unique(playPauseDrawables, "PlayPauseDrawable"));
        }

        List<ClassData> itemOptions = new ArrayList<>();
        // ItemOptions candidates extend Object directly and hold a field of the popup layout type
        // found earlier.
        for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass("java.lang.Object").addFieldForType(popupLayoutClassName)))) {
            for (MethodData method : clazz.getMethods()) {
                // A class qualifies by having an instance, no-argument method whose invoked method
                // names contain showAtLocation.
                if (!state.isStatic(method) && method.getParamCount() == 0 && state.invokesNameContains(method, "showAtLocation")) {
                    itemOptions.add(clazz);
                    break;
                }
            }
        }
        ClassData itemOptionsClass = state.putClass("org.telegram.ui.Components.ItemOptions", state.unique(itemOptions, "ItemOptions"));
        if (itemOptionsClass != null) {
            for (FieldData field : itemOptionsClass.getFields()) {
                ClassData clazz = state.getClass(field.getTypeName());
                // ActionBarPopupWindow is the middle class of a field type's chain: for a field of
                // type X where X extends Y and Y extends PopupWindow, Y is recorded, and the first
                // such field wins.
                if (clazz != null && clazz.getSuperClass() != null && clazz.getSuperClass().getSuperClass() != null && "android.widget.PopupWindow".equals(clazz.getSuperClass().getSuperClass().getName())) {
                    state.putClass("org.telegram.ui.ActionBar.ActionBarPopupWindow", clazz.getSuperClass());
                    break;
                }
            }
        }

        // PhotoViewer and MessageObject are looked up by their plain names, not by shape.
        ClassData photoViewer = state.getClass("org.telegram.ui.PhotoViewer");
        if (photoViewer != null && playPauseDrawable != null) {
            List<ClassData> photoProgressViews = new ArrayList<>();
            for (FieldData field : photoViewer.getFields()) {
                String typeName = field.getTypeName();
                if (state.isArrayOfAppType(typeName)) {
                    // Dropping the last two characters removes the trailing "[]", so a field of
                    // type "p.Q[]" is checked as class "p.Q".
                    ClassData clazz = state.getClass(typeName.substring(0, typeName.length() - 2));
                    if (clazz != null && state.hasFieldOfType(clazz, playPauseDrawable.getName())) {
                        photoProgressViews.add(clazz);
                    }
                }
            }
            state.putClass("org.telegram.ui.PhotoViewer$PhotoProgressView", state.unique(photoProgressViews, "PhotoProgressView"));
        }

        ClassData messageObject = state.getClass("org.telegram.messenger.MessageObject");
        if (photoViewer != null && messageObject != null && chatActivity != null) {
            // openPhoto is the instance method with six parameters returning boolean whose first
            // five are (MessageObject, ChatActivity, long, long, long); its sixth parameter gives
            // the provider type.
            MethodData openPhoto = state.unique(
                state.methods(photoViewer, method -> !state.isStatic(method) && method.getParamCount() == 6 && "boolean".equals(method.getReturnTypeName()) && method.getParamTypeNames().subList(0, 5).equals(Arrays.asList(messageObject.getName(), chatActivity.getName(), "long", "long", "long"))),
                "PV.openPhoto"
            );
            if (openPhoto != null) {
                state.putMethod("pv.openPhoto", openPhoto);
                String providerTypeName = openPhoto.getParamTypeNames().get(5);
                ClassData providerClass = state.getClass(providerTypeName);
                // The set holds the provider type plus its direct interfaces, so openPhotoList may
                // declare its sixth parameter as either the class or one of those interfaces.
                Set<String> providerNames = new HashSet<>();
                providerNames.add(providerTypeName);
                if (providerClass != null) {
                    for (ClassData iface : providerClass.getInterfaces()) {
                        providerNames.add(iface.getName());
                    }
                }
                // openPhotoList has the same shape as openPhoto but starts with (ArrayList, int,
                // long, long, long).
                MethodData openPhotoList = state.putMethod("pv.openPhotoList", state.unique(
                    state.methods(photoViewer, method -> !state.isStatic(method) && method.getParamCount() == 6 && "boolean".equals(method.getReturnTypeName()) && method.getParamTypeNames().subList(0, 5).equals(Arrays.asList(ArrayList.class.getName(), "int", "long", "long", "long")) && providerNames.contains(method.getParamTypeNames().get(5))),
                    "PV.openPhotoList"
                ));

                List<ClassData> providers = new ArrayList<>();
                // EmptyPhotoViewerProvider candidates extend the provider type directly, declare
                // no fields and have a no-argument constructor.
                for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass(providerTypeName).fieldCount(0)))) {
                    for (MethodData method : clazz.getMethods()) {
                        if (method.isConstructor() && method.getParamCount() == 0) {
                            providers.add(clazz);
                            break;
                        }
                    }
                }
                // Nothing is recorded for EmptyPhotoViewerProvider when no candidate was found.
                if (!providers.isEmpty()) {
                    state.putClass("org.telegram.ui.PhotoViewer$EmptyPhotoViewerProvider", state.unique(providers, "EmptyPhotoViewerProvider"));
                }

                if (openPhotoList != null && providerClass != null) {
                    // The second argument is the class named by openPhotoList's sixth parameter,
                    // which may be the provider class itself or one of its interfaces.
                    resolvePhotoProviderDefaults(state, providerClass, state.getClass(openPhotoList.getParamTypeNames().get(5)));
                }
            }

            List<ClassData> frameLayoutDrawers = new ArrayList<>();
            // FrameLayoutDrawer is a FrameLayout subclass holding a PhotoViewer field and
            // declaring dispatchDraw and onDraw; it is searched only inside this PhotoViewer,
            // MessageObject and ChatActivity guard.
            for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addFieldForType("org.telegram.ui.PhotoViewer").addMethod(MethodMatcher.create().name("dispatchDraw")).addMethod(MethodMatcher.create().name("onDraw"))))) {
                frameLayoutDrawers.add(clazz);
            }
            state.putClass("org.telegram.ui.PhotoViewer$FrameLayoutDrawer", state.unique(frameLayoutDrawers, "FrameLayoutDrawer"));
        }

        // Runs only when both ActionBar and AudioPlayerAlert were resolved; the alert's name is
        // embedded in the matcher, which requires a method invoking a method declared in
        // AudioPlayerAlert.
        if (actionBar != null && audioPlayerAlert != null) {
            state.putClass(
                "org.telegram.ui.Components.FragmentContextView$OnClickHelper",
                state.findUniqueClass("FCVOnClick", FindClass.create().matcher(ClassMatcher.create().addInterface("android.view.View$OnClickListener").addFieldForType("org.telegram.ui.Components.FragmentContextView").addMethod(MethodMatcher.create().addInvoke(MethodMatcher.create().declaredClass(audioPlayerAlert.getName())))))
            );
        }
    }
}
