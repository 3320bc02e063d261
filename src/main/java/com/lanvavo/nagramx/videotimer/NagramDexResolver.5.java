/*
 * Finds members of Telegram UI and media classes inside the loaded app by their shape rather than
 * by their names: parameter and return types, constant strings and ints, which fields a method
 * reads or writes, and which methods it calls. Each hit is stored in the shared ResolverState
 * under a short key such as "fcv.checkPlayer". Classes are first fetched from that same state by
 * their Java names, and each block below works on one class and is skipped when that class is
 * absent. Several lookups feed later ones: the SpeedIconDrawable setter identifies
 * updatePlaybackButton, checkPlayer identifies the title views and updateStyle, and
 * updateProgress2 identifies MessageObject progress fields. Because of this, the order of the
 * blocks matters.
 */
package com.lanvavo.nagramx.videotimer;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

/**
 * Holds the resolution steps and keeps no state of its own; every result lives in the
 * ResolverState that is passed in.
 */
final class NagramDexResolver {

    /**
     * Returns nothing, because results are written into the state by key. The null checks on each
     * fetched class decide which groups of keys can be filled in a given run.
     */
    private static void resolveUiWidgetMembers(ResolverState state) {
        ClassData fcv = state.getClass("org.telegram.ui.Components.FragmentContextView");
        ClassData speedIconDrawable = state.getClass("org.telegram.ui.Components.SpeedIconDrawable");
        ClassData animatedTextDrawable = state.getClass("org.telegram.ui.Components.AnimatedTextDrawable");
        ClassData playPauseDrawable = state.getClass("org.telegram.ui.Components.PlayPauseDrawable");
        ClassData mo = state.getClass("org.telegram.messenger.MessageObject");
        ClassData apa = state.getClass("org.telegram.ui.Components.AudioPlayerAlert");
        ClassData apc = state.getClass("org.telegram.ui.Cells.AudioPlayerCell");
        ClassData bottomSheet = state.getClass("org.telegram.ui.ActionBar.BottomSheet");
        ClassData itemOptions = state.getClass("org.telegram.ui.Components.ItemOptions");
        ClassData actionBar = state.getClass("org.telegram.ui.ActionBar.ActionBar");
        ClassData actionBarMenu = state.getClass("org.telegram.ui.ActionBar.ActionBarMenu");
        ClassData actionBarMenuItem = state.getClass("org.telegram.ui.ActionBar.ActionBarMenuItem");
        ClassData actionBarMenuSubItem = state.getClass("org.telegram.ui.ActionBar.ActionBarMenuSubItem");
        ClassData actionBarPopupWindow = state.getClass("org.telegram.ui.ActionBar.ActionBarPopupWindow");
        ClassData backupImageView = state.getClass("org.telegram.ui.Components.BackupImageView");
        ClassData imageLocation = state.getClass("org.telegram.messenger.ImageLocation");
        ClassData seekBarView = state.getClass("org.telegram.ui.Components.SeekBarView");
        ClassData seekBarViewDelegate = state.getClass("org.telegram.ui.Components.SeekBarView$SeekBarViewDelegate");
        ClassData rLottieImageView = state.getClass("org.telegram.ui.Components.RLottieImageView");
        ClassData numberPicker = state.getClass("org.telegram.ui.Components.NumberPicker");
        ClassData resourcesProvider = state.getClass("org.telegram.ui.ActionBar.Theme$ResourcesProvider");
        ClassData radialProgress2 = state.getClass("org.telegram.ui.Components.RadialProgress2");
        ClassData imageReceiver = state.getClass("org.telegram.messenger.ImageReceiver");
        ClassData mediaController = state.getClass("org.telegram.messenger.MediaController");
        ClassData onClickHelper = state.getClass("org.telegram.ui.Components.FragmentContextView$OnClickHelper");
        // MediaController methods are read back by key here and used only as call targets. Any
        // method found to call them counts as a caller.
        MethodData playMessageMethod = state.getMethodByKey(mediaController, "mc.playMessage");
        MethodData setPlaybackSpeedMethod = state.getMethodByKey(mediaController, "mc.setPlaybackSpeed");

        // SpeedIconDrawable setValue(float, boolean)
        MethodData setValue = speedIconDrawable == null ? null : state.putMethod("sid.setValue", state.unique(state.methods(speedIconDrawable, m ->
            !state.isStatic(m) &&
            m.getParamTypeNames().equals(Arrays.asList("float", "boolean"))), "sid.setValue"));

        // FragmentContextView fields and methods
        if (fcv != null) {
            // Each typed-field lookup below keeps the single field of FragmentContextView whose
            // declared type is the named class.
            if (speedIconDrawable != null) {
                state.putField("fcv.speedDrawable", state.unique(state.fields(fcv, f ->
                    speedIconDrawable.getName().equals(f.getTypeName())), "fcv.speedDrawable"));
            }
            if (playPauseDrawable != null) {
                state.putField("fcv.playPauseDrawable", state.unique(state.fields(fcv, f ->
                    playPauseDrawable.getName().equals(f.getTypeName())), "fcv.playPauseDrawable"));
            }
            // The field typed as MessageObject is taken as the view's last message.
            state.putField("fcv.lastMessage", state.unique(state.fields(fcv, f ->
                mo.getName().equals(f.getTypeName())), "fcv.lastMessage"));
            // Matched as an instance void method taking one boolean whose string constants include
            // " - ". The result is kept because the title and style lookups below inspect what
            // this method reads and calls.
            MethodData checkPlayer = state.putMethod("fcv.checkPlayer", state.unique(state.methods(fcv, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                "void".equals(m.getReturnTypeName()) &&
                state.usingStrings(m).contains(" - ")), "fcv.checkPlayer"));
            // setValue is the only instance (float, boolean) method of SpeedIconDrawable, matched
            // above. updatePlaybackButton is then found as the instance void (boolean) method of
            // FragmentContextView that calls it.
            if (setValue != null) {
                MethodData updatePlaybackButton = state.putMethod("fcv.updatePlaybackButton", state.unique(state.methods(fcv, m ->
                    !state.isStatic(m) &&
                    m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                    "void".equals(m.getReturnTypeName()) &&
                    state.invokesMethod(m, setValue)), "fcv.updatePlaybackButton"));
                // A method that reads a flag without writing it points to a flag that is fixed
                // elsewhere. The flag that survives this filter becomes isMusic.
                if (updatePlaybackButton != null) {
                    // boolean fields of FragmentContextView that are read but not written
                    List<FieldData> isMusicCandidates = new ArrayList<>();
                    // For example, if the method reads boolean fields a and b of
                    // FragmentContextView and also writes b, then only a remains as a candidate.
                    Set<FieldData> writtenFields = state.writeFields(updatePlaybackButton);
                    // Only boolean fields declared on FragmentContextView itself are considered,
                    // so booleans of other objects read by the method are ignored.
                    for (FieldData f : state.readFieldsOf(updatePlaybackButton, fcv.getName(), "boolean")) {
                        if (!writtenFields.contains(f)) {
                            isMusicCandidates.add(f);
                        }
                    }
                    // If zero or several fields remain, unique is left to decide.
                    state.putField("fcv.isMusic", state.unique(isMusicCandidates, "fcv.isMusic"));
                }
            }
            // Everything in this block depends on checkPlayer, so nothing here is resolved when it
            // is missing.
            if (checkPlayer != null) {
                // Fields whose type extends an app class with a (CharSequence, boolean) method
                List<FieldData> titleCandidates = new ArrayList<>();
                // This holds the type of the most recent qualifying field. It is needed to reach
                // the shared superclass and to match the subtitle field by the same type.
                ClassData titleViewClass = null;
                // A field qualifies when checkPlayer reads it, FragmentContextView declares it,
                // its type is an app class, and that type's superclass is also an app class that
                // has an instance (CharSequence, boolean) method.
                for (FieldData f : state.readFields(checkPlayer)) {
                    // isAppType keeps out framework types such as TextView, whose superclasses
                    // would never carry the app's own setter.
                    if (f.getDeclaredClassName().equals(fcv.getName()) && state.isAppType(f.getTypeName())) {
                        ClassData fieldClass = state.getClass(f.getTypeName());
                        // The superclass check stops at the direct parent. A type whose setter
                        // sits two levels up does not qualify.
                        if (fieldClass != null && fieldClass.getSuperClass() != null
                                && state.isAppType(fieldClass.getSuperClass().getName())
                                && !state.methods(fieldClass.getSuperClass(), m ->
                                    !state.isStatic(m) &&
                                    m.getParamTypeNames().equals(Arrays.asList(CharSequence.class.getName(), "boolean"))).isEmpty()) {
                            titleCandidates.add(f);
                            titleViewClass = fieldClass;
                        }
                    }
                }
                if (titleViewClass != null) {
                    // TextViewSwitcher is registered as the superclass of the title field's type,
                    // not looked up by name. The setText search below therefore runs on that
                    // superclass.
                    ClassData textViewSwitcher = state.putClass("org.telegram.ui.Components.TextViewSwitcher",
                        titleViewClass.getSuperClass());
                    // The subtitle field has the same type and may also be read in checkPlayer.
                    // unique then receives both, and the subtitle is told apart only through
                    // didReceivedNotification below.
                    state.putField("fcv.titleView", state.unique(titleCandidates, "fcv.titleView"));
                    state.putMethod("tvs.setText", state.unique(state.methods(textViewSwitcher, m ->
                        !state.isStatic(m) &&
                        m.getParamTypeNames().equals(Arrays.asList(CharSequence.class.getName(), "boolean"))), "tvs.setText"));
                    // didReceivedNotification is the one lookup in this block done by name, which
                    // works because it overrides a named interface method.
                    MethodData didReceivedNotification = state.unique(state.methods(fcv, m ->
                        "didReceivedNotification".equals(m.getName())), "fcv.didReceivedNotification");
                    if (didReceivedNotification != null) {
                        // The subtitle is the field of the title view's type that
                        // didReceivedNotification reads.
                        state.putField("fcv.subtitleView", state.unique(state.readFieldsOf(didReceivedNotification,
                            fcv.getName(), titleViewClass.getName()), "fcv.subtitleView"));
                    }
                }
                // updateStyle is an instance void (int) method that checkPlayer calls and that
                // writes at least one int field of FragmentContextView. The int field it writes
                // then becomes currentStyle.
                MethodData updateStyle = state.unique(state.methods(fcv, m ->
                    !state.isStatic(m) &&
                    m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                    "void".equals(m.getReturnTypeName()) &&
                    state.invokesMethod(checkPlayer, m) &&
                    !state.writeFieldsOf(m, fcv.getName(), "int").isEmpty()), "fcv.updateStyle");
                if (updateStyle != null) {
                    state.putField("fcv.currentStyle", state.unique(state.writeFieldsOf(updateStyle, fcv.getName(), "int"), "fcv.currentStyle"));
                }
            }
            // onAttachedToWindow is a framework override, so it can be matched by name with zero
            // parameters.
            MethodData onAttach = state.unique(state.methods(fcv, m ->
                "onAttachedToWindow".equals(m.getName()) && m.getParamCount() == 0), "fcv.onAttach");
            if (onAttach != null) {
                // final instance boolean fields read in onAttachedToWindow
                List<FieldData> isLocationCandidates = new ArrayList<>();
                // Among the booleans read on attach, only final instance fields are kept, because
                // a flag fixed at construction is what is wanted here. For example, reading final
                // flag x and mutable flag y leaves only x.
                for (FieldData f : state.readFieldsOf(onAttach, fcv.getName(), "boolean")) {
                    if (!Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                        isLocationCandidates.add(f);
                    }
                }
                state.putField("fcv.isLocation", state.unique(isLocationCandidates, "fcv.isLocation"));
            }
        }

        // FragmentContextView OnClickHelper contextView field and onClick
        if (onClickHelper != null) {
            // The click helper is tied back to its view through its field typed as
            // FragmentContextView. onClick is taken as the single one-argument method of that
            // name.
            state.putField("fcvClick.contextView", state.unique(state.fields(onClickHelper, f -> fcv.getName().equals(f.getTypeName())), "fcvClick.contextView"));
            state.putMethod("fcvClick.onClick", state.unique(state.methods(onClickHelper, m -> "onClick".equals(m.getName()) && m.getParamCount() == 1), "fcvClick.onClick"));
        }

        // FragmentContextView SpeedHelper: holds a FragmentContextView and invokes MediaController.setPlaybackSpeed
        if (setPlaybackSpeedMethod != null && fcv != null) {
            // DexKit searches for the class that declares a FragmentContextView field and has a
            // method calling a MediaController method named like setPlaybackSpeed. The call is
            // matched by declaring class and name only, so any overload counts.
            ClassData fcvSpeedHelper = state.putClass("org.telegram.ui.Components.FragmentContextView$SpeedHelper", state.findUniqueClass("FCVSpeedHelper", FindClass.create().matcher(ClassMatcher.create().addFieldForType("org.telegram.ui.Components.FragmentContextView").addMethod(MethodMatcher.create().addInvoke(MethodMatcher.create().declaredClass(mediaController.getName()).name(setPlaybackSpeedMethod.getName()))))));
            if (fcvSpeedHelper != null) {
                state.putField("fcvSpeed.contextView", state.unique(state.fields(fcvSpeedHelper, f -> fcv.getName().equals(f.getTypeName())), "fcvSpeed.contextView"));
                // This walks the helper's methods directly instead of using unique. The first
                // instance void one-argument method that calls setPlaybackSpeed is stored, and the
                // loop stops there.
                for (var m : fcvSpeedHelper.getMethods()) {
                    if (!state.isStatic(m) && m.getParamCount() == 1 && "void".equals(m.getReturnTypeName()) && state.invokesMethod(m, setPlaybackSpeedMethod)) {
                        state.putMethod("fcvSpeed.onItemClick", m);
                        break;
                    }
                }
            }
        }

        // AudioPlayerAlert lastInstance/optionsButton fields and methods
        if (apa != null && actionBarMenuItem != null) {
            // lastInstance is the field of AudioPlayerAlert typed as AudioPlayerAlert itself.
            var lastInstanceCandidates = state.fields(apa, f ->
                apa.getName().equals(f.getTypeName()));
            state.putField("apa.lastInstance", state.unique(lastInstanceCandidates, "apa.lastInstance"));
            // These are instance void (int) methods of ActionBarMenuItem that call something with
            // findViewWithTag in its name. Their names feed an extra filter for the options
            // button.
            var findViewMethods = state.methods(actionBarMenuItem, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokesNameContains(m, "findViewWithTag"));
            var findViewNames = new HashSet<String>();
            for (var fm : findViewMethods) {
                findViewNames.add(fm.getName());
            }
            // The options button is an ActionBarMenuItem field for which some AudioPlayerAlert
            // method reads it and calls setIconColor on it, a method also calls
            // setAdditionalYOffset, and a method also calls one of the findViewWithTag users. With
            // no such users found, that last filter is skipped rather than rejecting every field.
            var actionBarMenuItemCandidates = state.fields(apa, f ->
                actionBarMenuItem.getName().equals(f.getTypeName()) &&
                state.anyMethodReadsAndInvokes(apa, f, state.methodDescriptorMatch(actionBarMenuItem.getName(), "setIconColor")) &&
                state.anyMethodReadsAndInvokes(apa, f, state.methodDescriptorMatch(actionBarMenuItem.getName(), "setAdditionalYOffset")) &&
                (findViewNames.isEmpty() || state.anyMethodReadsAndInvokes(apa, f, m ->
                    actionBarMenuItem.getName().equals(m.getDeclaredClassName()) &&
                    findViewNames.contains(m.getName()))));
            state.putField("apa.optionsButton", state.unique(actionBarMenuItemCandidates, "apa.optionsButton"));

            // AudioPlayerAlert getArtworkLocation (static method in AudioPlayerAlert: MessageObject -> ImageLocation)
            if (imageLocation != null) {
                // getArtworkLocation is identified purely by signature: a static method from
                // MessageObject to ImageLocation.
                state.putMethod("apa.getArtworkLocation", state.unique(state.methods(apa, m ->
                    state.isStatic(m) &&
                    m.getParamTypeNames().equals(Collections.singletonList(mo.getName())) &&
                    imageLocation.getName().equals(m.getReturnTypeName())), "apa.getArtworkLocation"));
            }

            // AudioPlayerAlert updateTitle method (uses the "-:--" string)
            state.putMethod("apa.updateTitle", state.unique(state.methods(apa, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                state.usingStrings(m).contains("-:--")), "apa.updateTitle"));

            // AudioPlayerAlert updateProgress2 method (invokes MessageObject.getDuration())
            var moGetDuration = state.getMethodByKey(mo, "mo.getDuration");
            // This needs mo.getDuration resolved earlier. Without it, updateProgress2 stays null
            // and the three MessageObject progress keys below are not attempted.
            MethodData updateProgress2 = moGetDuration != null ? state.putMethod("apa.updateProgress2", state.unique(state.methods(apa, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList(mo.getName(), "boolean")) &&
                state.invokesMethod(m, moGetDuration)), "apa.updateProgress2")) : null;
            if (updateProgress2 != null) {
                // Inside updateProgress2, the one float field of MessageObject that is read
                // becomes audioProgress, and the one int field that is written becomes
                // audioProgressSec.
                state.putField("mo.audioProgress", state.unique(state.readFieldsOf(updateProgress2, mo.getName(), "float"), "mo.audioProgress"));
                state.putField("mo.audioProgressSec", state.unique(state.writeFieldsOf(updateProgress2, mo.getName(), "int"), "mo.audioProgressSec"));
                if (playMessageMethod != null) {
                    // audioProgressMs is an int field of MessageObject that playMessage both reads
                    // and writes, with the two other known int fields removed by name.
                    var moPlayMessageFields = new ArrayList<FieldData>();
                    for (var f : state.readFieldsOf(playMessageMethod, mo.getName(), "int")) {
                        // currentAccount is excluded through its stored name. If that key was
                        // never stored, this check cannot exclude it.
                        if (f.getName().equals(state.fieldNameOf("mo.currentAccount"))) continue;
                        // This exclusion relies on audioProgressSec having been stored two lines
                        // above. That is why this lookup comes after the updateProgress2 block.
                        if (f.getName().equals(state.fieldNameOf("mo.audioProgressSec"))) continue;
                        if (state.writesField(playMessageMethod, f)) {
                            moPlayMessageFields.add(f);
                        }
                    }
                    state.putField("mo.audioProgressMs", state.unique(moPlayMessageFields, "mo.audioProgressMs"));
                }
            }
        }
        // AudioPlayerCell didPressedButton/updateButtonState methods + radialProgress fields
        if (apc != null) {
            // didPressedButton is the no-argument instance void method of AudioPlayerCell that
            // calls MediaController.playMessage.
            var playMessage = playMessageMethod;
            state.putMethod("apc.didPressedButton", state.unique(state.methods(apc, m ->
                !state.isStatic(m) &&
                m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokesMethod(m, playMessage)), "apc.didPressedButton"));
            // updateButtonState is matched by signature alone: an instance void (boolean, boolean)
            // method.
            state.putMethod("apc.updateButtonState", state.unique(state.methods(apc, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean")) &&
                "void".equals(m.getReturnTypeName())), "apc.updateButtonState"));
            if (radialProgress2 != null) {
                // The RadialProgress2-typed field and the MessageObject-typed field of the cell
                // are each taken by type.
                var rp2Candidates = state.fields(apc, f ->
                    radialProgress2.getName().equals(f.getTypeName()));
                state.putField("apc.radialProgress", state.unique(rp2Candidates, "apc.radialProgress"));
            }
            // Find MessageObject field in AudioPlayerCell
            var moCandidates = state.fields(apc, f ->
                mo.getName().equals(f.getTypeName()));
            state.putField("apc.currentMessage", state.unique(moCandidates, "apc.currentMessage"));
        }

        // RadialProgress2.overlayImageView field
        if (radialProgress2 != null && imageReceiver != null) {
            // overlayImageView is the ImageReceiver-typed field of RadialProgress2.
            state.putField("rp2.overlayImageView", state.unique(state.fields(radialProgress2, f ->
                imageReceiver.getName().equals(f.getTypeName())), "rp2.overlayImageView"));
        }

        // ImageReceiver setCrossfadeWithOldImage and setImageBitmap methods
        if (imageReceiver != null) {
            // A candidate setter is an instance void (boolean) method that writes exactly one
            // field. It is accepted only if a matching getter exists.
            for (var m : state.methods(imageReceiver, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                "void".equals(m.getReturnTypeName()) &&
                state.writeFields(m).size() == 1)) {
                // The size check above guarantees exactly one written field, so taking the first
                // element is enough.
                var writtenField = state.writeFields(m).iterator().next();
                final FieldData wf = writtenField;
                final ClassData ircls = imageReceiver;
                // The getter must be a no-argument boolean method that reads the setter's field
                // and exactly two fields overall, both of them booleans of ImageReceiver. For
                // example, a setter writing x qualifies if some getter reads exactly x and y, both
                // ImageReceiver booleans.
                var readMethods = state.methods(imageReceiver, rm ->
                    !state.isStatic(rm) &&
                    rm.getParamCount() == 0 &&
                    "boolean".equals(rm.getReturnTypeName()) &&
                    state.readsField(rm, wf) &&
                    state.readFields(rm).size() == 2 &&
                    state.readFieldsOf(rm, ircls.getName(), "boolean").size() == 2);
                if (!readMethods.isEmpty()) {
                    // Each setter that passes is stored under the same key, so the result relies
                    // on only one passing.
                    state.putMethod("ir.setCrossfadeWithOldImage", m);
                }
            }
            // setImageBitmap is an instance void (Bitmap) method that constructs a BitmapDrawable.
            // No descriptor is passed for that constructor, unlike the calls below that pass one
            // such as "(int)void".
            var setImgMethod = state.unique(state.methods(imageReceiver, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList(Bitmap.class.getName())) &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokes(m, BitmapDrawable.class.getName(), "<init>", null)), "ir.setImageBitmap");
            state.putMethod("ir.setImageBitmap", setImgMethod);
        }

        if (bottomSheet != null) {
            // customView is the ViewGroup-typed field of BottomSheet for which
            // anyMethodReadsOnlyAndAddsView holds.
            state.putField("bs.customView", state.unique(state.fields(bottomSheet, f ->
                ViewGroup.class.getName().equals(f.getTypeName()) &&
                state.anyMethodReadsOnlyAndAddsView(bottomSheet, f)), "bs.customView"));
            // fixNavigationBar1 is the instance (int) method that writes exactly six fields. A
            // change in that count makes it unresolvable.
            state.putMethod("bs.fixNavigationBar1", state.unique(state.methods(bottomSheet, m ->
                !state.isStatic(m) && 
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                state.writeFields(m).size() == 6), "bs.fixNavigationBar1"));
            // fixNavigationBar0 is a no-argument void method that calls some BottomSheet (int)void
            // method and passes the hasInt check for 0.
            state.putMethod("bs.fixNavigationBar0", state.unique(state.methods(bottomSheet, m ->
                !state.isStatic(m) &&
                m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokesDescriptorOnClass(m, bottomSheet.getName(), "(int)void") &&
                state.hasInt(m, 0)), "bs.fixNavigationBar0"));
            // setBackgroundColor is the instance (int) method that calls Drawable.setColorFilter.
            state.putMethod("bs.setBackgroundColor", state.unique(state.methods(bottomSheet, m ->
                !state.isStatic(m) && 
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                state.invokes(m, Drawable.class.getName(), "setColorFilter", null)), "bs.setBackgroundColor"));
            // setCanDismissWithSwipe is an instance (boolean) method calling
            // View.setTranslationY(float). setUseLightStatusBar is the instance (boolean) method
            // that uses the int constant 8192.
            state.putMethod("bs.setCanDismissWithSwipe", state.unique(state.methods(bottomSheet, m ->
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                    state.invokes(m, View.class.getName(), "setTranslationY", "(float)void")), "bs.setCanDismissWithSwipe"));
            state.putMethod("bs.setUseLightStatusBar", state.unique(state.methods(bottomSheet, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                    state.hasInt(m, 8192)), "bs.setUseLightStatusBar"));
            // skipDismissAnimation is a plain flag setter: no arguments, no calls, and exactly one
            // written field, which is a BottomSheet boolean.
            state.putMethod("bs.skipDismissAnimation", state.unique(state.methods(bottomSheet, m -> 
                !state.isStatic(m) &&
                m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokedMethods(m).isEmpty() &&
                state.writeFields(m).size() == 1 &&
                state.writeFieldsOf(m, bottomSheet.getName(), "boolean").size() == 1), "bs.skipDismissAnimation"));
            // setApplyBottomPadding takes a boolean, calls nothing, and writes exactly two fields,
            // both of them BottomSheet booleans.
            state.putMethod("bs.setApplyBottomPadding", state.unique(state.methods(bottomSheet, m -> 
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                state.invokedMethods(m).isEmpty() &&
                state.writeFields(m).size() == 2 &&
                state.writeFieldsOf(m, bottomSheet.getName(), "boolean").size() == 2), "bs.setApplyBottomPadding"));
        }

        if (numberPicker != null) {
            // Both NumberPicker lookups are by name and one parameter, and each is stored only
            // when found.
            var npListener = state.unique(state.methods(numberPicker, m ->
                "setOnValueChangedListener".equals(m.getName()) && m.getParamCount() == 1), "np.setOnValueChangedListener");
            if (npListener != null) state.putMethod("np.setOnValueChangedListener", npListener);
            var npFormatter = state.unique(state.methods(numberPicker, m ->
                "setFormatter".equals(m.getName()) && m.getParamCount() == 1), "np.setFormatter");
            if (npFormatter != null) state.putMethod("np.setFormatter", npFormatter);
        }

        if (itemOptions != null && actionBarMenuSubItem != null) {
            // show and dismiss are no-argument instance methods, told apart by calling something
            // whose name contains showAtLocation or removeOnScrollChangedListener.
            state.putMethod("io.show", state.unique(state.methods(itemOptions, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokesNameContains(m, "showAtLocation")), "io.show"));
            state.putMethod("io.dismiss", state.unique(state.methods(itemOptions, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokesNameContains(m, "removeOnScrollChangedListener")), "io.dismiss"));
            // addView takes exactly one ActionBarMenuSubItem and calls its setSelectorColor(int).
            state.putMethod("io.addView", state.unique(state.methods(itemOptions, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList(actionBarMenuSubItem.getName())) 
                    && state.invokes(m, actionBarMenuSubItem.getName(), "setSelectorColor", "(int)void")), "io.addView"));
            // scrimView is the final field whose declared type is exactly View. The lambda
            // parameter here is a field, despite being named m.
            state.putField("io.scrimView", state.unique(state.fields(itemOptions, m -> 
                    Modifier.isFinal(m.getModifiers()) && View.class.getName().equals(m.getTypeName())), "io.scrimView"));
            if (resourcesProvider != null) {
                state.putField("io.resourcesProvider", state.unique(state.fields(itemOptions, f -> 
                        resourcesProvider.getName().equals(f.getTypeName())), "io.resourcesProvider"));
            }
            if (actionBarPopupWindow != null) {
                // The popup field's type must directly extend ActionBarPopupWindow. A field
                // declared as ActionBarPopupWindow itself, or as a grandchild of it, does not
                // match.
                state.putField("io.actionBarPopupWindow", state.unique(state.fields(itemOptions, f -> {
                    var cls = state.getClass(f.getTypeName()); 
                    return cls != null && cls.getSuperClass() != null && actionBarPopupWindow.getName().equals(cls.getSuperClass().getName());
                }), "io.actionBarPopupWindow"));
            }
        }

        if (actionBar != null && actionBarMenu != null && actionBarMenuItem != null) {
            // createMenu is the no-argument method returning ActionBarMenu that calls
            // ViewGroup.addView.
            state.putMethod("ab.createMenu", state.unique(state.methods(actionBar, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && actionBarMenu.getName().equals(m.getReturnTypeName())
                    && state.invokes(m, ViewGroup.class.getName(), "addView", null)), "ab.createMenu"));
            // These two ActionBarMenu helpers serve only as call targets for picking out the
            // matching ActionBar (int, boolean) setters below.
            var updateItemsColor = state.unique(state.methods(actionBarMenu, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokes(m, actionBarMenuItem.getName(), "setIconColor", "(int)void")), "abm.updateItemsColor");
            var updateItemsBgColor = state.unique(state.methods(actionBarMenu, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokesNameContains(m, "setBackgroundDrawable")), "abm.updateItemsBgColor");
            if (updateItemsColor != null) {
                // Both ActionBar setters share the signature (int, boolean), so only the helper
                // each one calls tells them apart.
                state.putMethod("ab.setItemsColor", state.unique(state.methods(actionBar, m -> 
                        !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "boolean")) 
                        && state.invokesMethod(m, updateItemsColor)), "ab.setItemsColor"));
            }
            if (updateItemsBgColor != null) {
                state.putMethod("ab.setItemsBackgroundColor", state.unique(state.methods(actionBar, m -> 
                        !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "boolean")) 
                        && state.invokesMethod(m, updateItemsBgColor)), "ab.setItemsBackgroundColor"));
            }
            // addItem is the (int, int) method returning ActionBarMenuItem that makes exactly two
            // calls. This singles out one overload among several with that return type.
            state.putMethod("abm.addItem", state.unique(state.methods(actionBarMenu, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "int")) 
                    && actionBarMenuItem.getName().equals(m.getReturnTypeName())
                    && state.invokedMethods(m).size() == 2), "abm.addItem"));
        }

        if (actionBarMenuItem != null && actionBarMenuSubItem != null) {
            // The third parameter may be either CharSequence or String, so both forms of the
            // signature are accepted.
            state.putMethod("abmi.addSubItem", state.unique(state.methods(actionBarMenuItem, m -> 
                    !state.isStatic(m) && 
                    (m.getParamTypeNames().equals(Arrays.asList("int", "int", CharSequence.class.getName()))
                    || m.getParamTypeNames().equals(Arrays.asList("int", "int", String.class.getName()))) 
                    && actionBarMenuSubItem.getName().equals(m.getReturnTypeName())), "abmi.addSubItem"));
            if (actionBarPopupWindow != null) {
                // closeSubMenu calls ActionBarPopupWindow.dismiss(). toggleSubMenu touches that
                // class but never calls dismiss, and makes at most three calls, which keeps the
                // two apart.
                state.putMethod("abmi.closeSubMenu", state.unique(state.methods(actionBarMenuItem, m -> 
                        !state.isStatic(m) && m.getParamCount() == 0 && "void".equals(m.getReturnTypeName())
                        && state.invokes(m, actionBarPopupWindow.getName(), "dismiss", "()void")), "abmi.closeSubMenu"));
                state.putMethod("abmi.toggleSubMenu", state.unique(state.methods(actionBarMenuItem, m -> 
                        !state.isStatic(m) && m.getParamCount() == 0 && "void".equals(m.getReturnTypeName())
                        && state.invokesClass(m, actionBarPopupWindow.getName())
                        && !state.invokes(m, actionBarPopupWindow.getName(), "dismiss", "()void") 
                        && state.invokedMethods(m).size() <= 3), "abmi.toggleSubMenu"));
            }
        }

        if (actionBarMenuSubItem != null) {
            // setColors is the (int, int) method that calls both setTextColor and setIconColor.
            state.putMethod("abmsi.setColors", state.unique(state.methods(actionBarMenuSubItem, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "int"))
                    && state.invokesNameContains(m, "setTextColor") && state.invokesNameContains(m, "setIconColor")), "abmsi.setColors"));
            // Either order of three ints and a boolean is accepted.
            state.putMethod("abmsi.setEnabledByColor4", state.unique(state.methods(actionBarMenuSubItem, m -> 
                    !state.isStatic(m) && 
                    (m.getParamTypeNames().equals(Arrays.asList("int", "int", "int", "boolean"))
                    || m.getParamTypeNames().equals(Arrays.asList("boolean", "int", "int", "int")))), "abmsi.setEnabledByColor4"));
            // setTextAndIcon3 is matched by the exact parameter list (CharSequence, int,
            // Drawable).
            state.putMethod("abmsi.setTextAndIcon3", state.unique(state.methods(actionBarMenuSubItem, m -> 
                    !state.isStatic(m) && 
                    m.getParamTypeNames().equals(Arrays.asList(CharSequence.class.getName(), "int", Drawable.class.getName()))), "abmsi.setTextAndIcon3"));
        }

        var ppd = playPauseDrawable;
        if (ppd != null) {
            // setPause is the only instance (boolean, boolean) method of PlayPauseDrawable.
            state.putMethod("ppd.setPause", state.unique(state.methods(ppd, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean"))), "ppd.setPause"));
        }
        if (speedIconDrawable != null) {
            var sid = speedIconDrawable;
            // When AnimatedTextDrawable is absent, the predicate rejects every field, so unique
            // receives an empty list.
            var animatedTextField = state.unique(state.fields(sid, f -> animatedTextDrawable != null && animatedTextDrawable.getName().equals(f.getTypeName())), "sid.animatedText");
            state.putField("sid.animatedText", animatedTextField);
            // paint is the Paint-typed field of SpeedIconDrawable.
            var paintField = state.unique(state.fields(sid, f -> Paint.class.getName().equals(f.getTypeName())), "sid.paint");
            state.putField("sid.paint", paintField);
        }
        if (animatedTextDrawable != null) {
            // setTextColor is the instance (int) method calling Paint.setColor(int).
            state.putMethod("atd.setTextColor", state.unique(state.methods(animatedTextDrawable, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                state.invokes(m, Paint.class.getName(), "setColor", "(int)void")), "atd.setTextColor"));
        }
        if (rLottieImageView != null) {
            state.putMethod("rliv.setAnimation3", state.unique(state.methods(rLottieImageView, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList("int", "int", "int"))), "rliv.setAnimation3"));
            // Either order of int and String is accepted.
            state.putMethod("rliv.setLayerColor", state.unique(state.methods(rLottieImageView, m ->
                !state.isStatic(m) &&
                (m.getParamTypeNames().equals(Arrays.asList("int", "java.lang.String")) ||
                 m.getParamTypeNames().equals(Arrays.asList("java.lang.String", "int")))), "rliv.setLayerColor"));
            // onAttachedToWindow is excluded by name. The match must be the other no-argument void
            // method that calls something named with "start".
            state.putMethod("rliv.playAnimation", state.unique(state.methods(rLottieImageView, m ->
                !state.isStatic(m) && m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                !"onAttachedToWindow".equals(m.getName()) &&
                state.invokesNameContains(m, "start")), "rliv.playAnimation"));
        }
        if (seekBarView != null && seekBarViewDelegate != null) {
            // setProgress is told apart from other (float, boolean) methods by its call to
            // View.invalidate().
            state.putMethod("sbv.setProgress", state.unique(state.methods(seekBarView, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("float", "boolean"))
                    && state.invokes(m, View.class.getName(), "invalidate", "()void")), "sbv.setProgress"));
            // Unlike most lookups, this one applies no static check and accepts either order of
            // float and boolean.
            state.putMethod("sbvd.onSeekBarDrag", state.unique(state.methods(seekBarViewDelegate, m -> 
                m.getParamTypeNames().equals(Arrays.asList("float", "boolean"))
                || m.getParamTypeNames().equals(Arrays.asList("boolean", "float"))), "sbvd.onSeekBarDrag"));
            state.putMethod("sbvd.onSeekBarPressed", state.unique(state.methods(seekBarViewDelegate, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("boolean"))
                    && "void".equals(m.getReturnTypeName())), "sbvd.onSeekBarPressed"));
        }

        if (backupImageView != null && imageLocation != null) {
            // setImageFull is matched by its full eight-parameter list, with ImageLocation types
            // taken from the resolved class.
            state.putMethod("biv.setImageFull", state.unique(state.methods(backupImageView, m -> 
                    !state.isStatic(m) && 
                    m.getParamTypeNames().equals(Arrays.asList(
                            imageLocation.getName(), "java.lang.String", 
                            imageLocation.getName(), "java.lang.String", 
                            Drawable.class.getName(), 
                            "java.lang.String", "int", Object.class.getName()))), "biv.setImageFull"));
            // getForPath is kept only as a way to find the path field: the String field of
            // ImageLocation that this static factory writes.
            var forPath = state.unique(state.methods(imageLocation, m -> 
                    state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("java.lang.String")) 
                    && imageLocation.getName().equals(m.getReturnTypeName())), "imloc.getForPath");
            if (forPath != null) {
                state.putField("imloc.path", state.unique(state.writeFieldsOf(forPath, imageLocation.getName(), "java.lang.String"), "imloc.path"));
            }
            // getForDocument is the static (PhotoSize, Document) factory returning ImageLocation.
            state.putMethod("imloc.getForDocument", state.unique(state.methods(imageLocation, m -> 
                    state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("org.telegram.tgnet.TLRPC$PhotoSize", "org.telegram.tgnet.TLRPC$Document"))
                    && imageLocation.getName().equals(m.getReturnTypeName())), "imloc.getForDocument"));
        }
    }

}
