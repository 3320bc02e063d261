/*
 * Binds a video message's thumbnail into a host image view by reflection, picking a sharp image
 * and an optional low-resolution preview. bind works out a target side in pixels. bindAtSize shows
 * the placeholder, asks resolve for a Source, and tries the host's setImage overloads that take
 * both image and preview before falling back to a five-argument setImage with one image. resolve
 * prefers the video cover, then the prepared media thumbnail, then the document's thumbnail list,
 * with chooseQuality and pixelSide ranking sizes against the target side.
 */
package com.lanvavo.nagramx.videotimer;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

final class VideoThumbnailLoader {
    private final HostProfile host;
    private final HostBridge bridge;
    private final HostBridge.Logger logger;
    private final Class<?> locationClass;

    VideoThumbnailLoader(HostProfile host, HostBridge.Logger logger) {
        this.host = host;
        this.bridge = host.bridge;
        this.logger = logger;
        this.locationClass = bridge.loadClass("org.telegram.messenger.ImageLocation");
    }

    boolean bind(View parent, Object messageObject, boolean overlayCover, Drawable placeholder) {
        return bindAtSize(parent, messageObject, overlayCover, placeholder, sourceSide(parent, overlayCover));
    }

    boolean bindAtSize(
            View parent,
            Object messageObject,
            boolean overlayCover,
            Drawable placeholder,
            int layoutSide) {
        // The placeholder is set first, so the view shows something even when no thumbnail is
        // found and false is returned.
        bridge.invokeNamed(parent, "setImageDrawable", placeholder);
        Source source = resolve(messageObject, layoutSide);
        if (source.image == null && source.preview == null) {
            logger.log("视频封面无可用缩略图：message=" + host.messageIdOf(messageObject)
                    + ", cover=" + overlayCover, null);
            return false;
        }
        if (source.image == null) {
            logger.log("视频封面仅有低清预览：message=" + host.messageIdOf(messageObject)
                    + ", cover=" + overlayCover, null);
        }
        // The image uses this filter as is. requestWithPreview appends _b for the preview, for
        // example 96_64_b.
        String filter = overlayCover ? "640_360" : "96_64";

        if (requestWithPreview(parent, source, filter, placeholder, messageObject)) {
            return true;
        }

        // Fallback path, reached when no preview overload matched or every call failed. It binds
        // one image and takes the preview when no full image was resolved.
        Object primaryImage = source.image != null ? source.image : source.preview;
        Method simpleSetImage = bridge.findMethod(parent.getClass(), "setImage", 5, method -> {
            Class<?>[] params = method.getParameterTypes();
            return method.getReturnType() == void.class
                    && accepts(params[0], primaryImage)
                    && params[1] == String.class
                    && params[2] == Drawable.class
                    && params[3] == int.class
                    && accepts(params[4], messageObject);
        });
        boolean simple = bridge.invokeVoid(parent, simpleSetImage,
                primaryImage, filter, placeholder, 0, messageObject);
        if (!simple) {
            logger.log("视频封面绑定失败：message=" + host.messageIdOf(messageObject)
                    + ", cover=" + overlayCover + ", simple=" + (simpleSetImage != null), null);
        }
        return simple;
    }

    static int sourceSide(View parent, boolean overlayCover) {
        float density = parent.getResources().getDisplayMetrics().density;
        return sourceSide(parent.getWidth(), parent.getHeight(), density, overlayCover);
    }

    /**
     * Once the view is laid out, the larger side is used. A 0 by 0 view gets 640 or 96 scaled by
     * density, at least 1. For example, an unmeasured inline view at density 2.75 gives round(96 ×
     * 2.75) = 264.
     */
    static int sourceSide(int width, int height, float density, boolean overlayCover) {
        int layoutSide = Math.max(width, height);
        if (layoutSide > 0) {
            return layoutSide;
        }
        return Math.max(1, Math.round((overlayCover ? 640 : 96) * density));
    }

    private boolean requestWithPreview(
            View parent,
            Source source,
            String filter,
            Drawable placeholder,
            Object messageObject) {
        // Nine-argument overloads are tried before eight-argument ones, and the first call that
        // succeeds ends the search.
        int[] parameterCounts = {9, 8};
        for (int count : parameterCounts) {
            // A candidate must take image, filter, preview, preview filter and placeholder in
            // slots 0 to 4 and the message in its last slot. Through accepts, a null image or
            // preview fits only reference parameters.
            for (Method method : bridge.findMethods(parent.getClass(), "setImage", count, candidate -> {
                Class<?>[] params = candidate.getParameterTypes();
                if (candidate.getReturnType() != void.class
                        || !accepts(params[0], source.image)
                        || params[1] != String.class
                        || !accepts(params[2], source.preview)
                        || params[3] != String.class
                        || params[4] != Drawable.class
                        || !accepts(params[count - 1], messageObject)) {
                    return false;
                }
                // Eight-argument form: slots 5 and 6 are a String and an int or long, passed as
                // null and 0. Reflection widens the Integer 0 when the slot is long.
                if (count == 8) {
                    return params[5] == String.class
                            && (params[6] == int.class || params[6] == long.class);
                }
                // Nine-argument form: slot 7 is an int, and slots 5 and 6 are either Bitmap then
                // String or String then long. The arguments below are built from slot 5's type.
                if (params[7] != int.class) {
                    return false;
                }
                return (params[5] == Bitmap.class && params[6] == String.class)
                        || (params[5] == String.class && params[6] == long.class);
            })) {
                Object[] args;
                if (count == 8) {
                    args = new Object[]{
                            source.image, filter, source.preview, filter + "_b",
                            placeholder, null, 0, messageObject
                    };
                } else {
                    Class<?> overlayType = method.getParameterTypes()[5];
                    if (overlayType == Bitmap.class) {
                        args = new Object[]{
                                source.image, filter, source.preview, filter + "_b",
                                placeholder, null, null, 0, messageObject
                        };
                    } else {
                        args = new Object[]{
                                source.image, filter, source.preview, filter + "_b",
                                placeholder, null, 0L, 0, messageObject
                        };
                    }
                }
                if (bridge.invokeVoid(parent, method, args)) {
                    return true;
                }
            }
        }
        return false;
    }

    Source resolve(Object messageObject, int layoutSide) {
        // Cover sizes use getForObject and win whenever they yield an image or a preview.
        // Otherwise the message's own thumbnails are tried.
        Object videoCover = bridge.invokeNamed(messageObject, "getVideoCover");
        if (videoCover != null) {
            Source cover = fromSizes(bridge.getField(videoCover, "sizes"), videoCover, false, layoutSide);
            if (cover.image != null || cover.preview != null) {
                return cover;
            }
        }

        Object mediaThumb = bridge.getField(messageObject, "mediaThumb");
        Object smallThumb = bridge.getField(messageObject, "mediaSmallThumb");
        Object document = bridge.invoke(messageObject, host.message.getDocument);
        Object documentSizes = bridge.getField(document, "thumbs");
        Source fromDocument = fromSizes(documentSizes, document, true, layoutSide);

        // The prepared mediaThumb is kept if its size is not inline (a null photoSize also passes)
        // and either no document image exists or its side reaches the smaller of the target side
        // and the document image's side. For example, with target 400, document image 320 and
        // prepared 320, 320 >= 320, so mediaThumb is used with smallThumb as its preview.
        if (mediaThumb != null && !isInline(bridge.getField(mediaThumb, "photoSize"))) {
            boolean preparedLooksSharp = fromDocument.image == null
                    || preparedSide(mediaThumb, documentSizes) >= Math.min(layoutSide, fromDocument.imageSide);
            if (preparedLooksSharp) {
                return new Source(mediaThumb, mediaThumb == smallThumb
                        ? null
                        : smallThumb);
            }
        }

        // When there is no distinct document preview, the message's small or prepared thumbnail
        // stands in as preview, while the document image and its side are kept.
        if (fromDocument.preview == null) {
            return new Source(fromDocument.image,
                    smallThumb != null ? smallThumb : mediaThumb,
                    fromDocument.imageSide);
        }
        return fromDocument;
    }

    /**
     * Takes the side from the prepared photoSize, or else by matching the thumbSize type string
     * against the document sizes. Returns 0 when neither works.
     */
    private int preparedSide(Object source, Object documentSizes) {
        Object prepared = bridge.getField(source, "photoSize");
        if (prepared != null) {
            return pixelSide(prepared);
        }
        Object typeValue = bridge.getField(source, "thumbSize");
        if (typeValue instanceof String && documentSizes instanceof Iterable) {
            for (Object candidate : (Iterable<?>) documentSizes) {
                if (typeValue.equals(bridge.getField(candidate, "type"))) {
                    return pixelSide(candidate);
                }
            }
        }
        return 0;
    }

    private Source fromSizes(
            Object sizes,
            Object owner,
            boolean document,
            int layoutSide) {
        // The image is the quality pick for the target side, and the preview is the host's closest
        // size to 50. When both are the same object, the preview is null.
        Object chosen = chooseQuality(sizes, layoutSide);
        Object closest = bridge.invokeStaticAdaptive(
                host.fileLoaderClass, "getClosestPhotoSizeWithSize", sizes, 50);
        Object image = location(chosen, owner, document);
        Object preview = closest == chosen ? null : location(closest, owner, document);
        return new Source(image, preview, pixelSide(chosen));
    }

    /**
     * Keeps the smallest size whose side reaches minimumSide, or the largest size if none does. It
     * skips null, inline and sizeless entries, and on ties the first one seen stays. For example,
     * with minimum 400, sides 100, 800, 500 are taken as 100, then 800, then 500. Input that is
     * not Iterable gives null.
     */
    private Object chooseQuality(Object sizes, int minimumSide) {
        if (!(sizes instanceof Iterable)) {
            return null;
        }
        Object acceptable = null;
        int acceptableSide = 0;
        for (Object candidate : (Iterable<?>) sizes) {
            if (candidate == null || isInline(candidate)) {
                continue;
            }
            int side = pixelSide(candidate);
            if (side <= 0) {
                continue;
            }
            if (acceptable == null
                    || (acceptableSide < minimumSide
                    ? side > acceptableSide
                    : side >= minimumSide && side < acceptableSide)) {
                acceptable = candidate;
                acceptableSide = side;
            }
        }
        return acceptable;
    }

    /**
     * A missing or non-numeric w or h gives 0, which chooseQuality skips as unusable.
     */
    private int pixelSide(Object photoSize) {
        Object widthValue = bridge.getField(photoSize, "w");
        Object heightValue = bridge.getField(photoSize, "h");
        if (!(widthValue instanceof Number) || !(heightValue instanceof Number)) {
            return 0;
        }
        return Math.max(((Number) widthValue).intValue(), ((Number) heightValue).intValue());
    }

    /**
     * Sizes are matched by simple class name against the stripped, path and empty types. null
     * counts as not inline.
     */
    private boolean isInline(Object photoSize) {
        if (photoSize == null) {
            return false;
        }
        String name = photoSize.getClass().getSimpleName();
        return "TL_photoStrippedSize".equals(name)
                || "TL_photoPathSize".equals(name)
                || "TL_photoSizeEmpty".equals(name);
    }

    private Object location(Object photoSize, Object owner, boolean document) {
        if (photoSize == null || owner == null) {
            return null;
        }
        return bridge.invokeStatic(locationClass,
                document ? "getForDocument" : "getForObject", photoSize, owner);
    }

    /**
     * A null value fits any reference parameter but no primitive one.
     */
    private static boolean accepts(Class<?> parameter, Object value) {
        return value == null ? !parameter.isPrimitive() : parameter.isInstance(value);
    }

    /**
     * image and preview are each a host location object or a prepared thumbnail, and either may be
     * null. imageSide is 0 when unknown, as the two-argument constructor sets it.
     */
    static final class Source {
        final Object image;
        final Object preview;
        final int imageSide;

        Source(Object image, Object preview) {
            this(image, preview, 0);
        }

        Source(Object image, Object preview, int imageSide) {
            this.image = image;
            this.preview = preview;
            this.imageSide = imageSide;
        }
    }
}
