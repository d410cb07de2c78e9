/*
 * Draws a view tree into a reusable ARGB bitmap and hands it to a CaptureListener, together with
 * the screen rectangles of views of one target class. Before drawing, collectOverlays prepares the
 * live tree. It hides password and secure-id content by changing text color or alpha, and it
 * inserts overlay views above SurfaceViews, GL views and TextureViews so their content appears in
 * a software draw. After the draw, applyMasks runs each overlay's apply step. Extra views passed
 * in viewList are drawn on top at their screen positions through the same collect, draw and apply
 * sequence. Between captures the only kept state is the bitmap and the masking mode.
 */
package com.lanviza.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.sdk.overlay.AlphaMaskOverlay;
import com.lanviza.sdk.overlay.GlSurfaceOverlay;
import com.lanviza.sdk.overlay.Overlay;
import com.lanviza.sdk.overlay.SecureOverlay;
import com.lanviza.sdk.overlay.SurfaceViewOverlay;
import com.lanviza.sdk.overlay.TextMaskOverlay;
import com.lanviza.sdk.overlay.TextureViewOverlay;
import com.lanviza.sdk.overlay.ViewOverlay;
import com.lanviza.sdk.util.ViewUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Captures a bitmap snapshot of a given view, including all
 * subviews.
 * 
 * Enables secure-mode by cutting out views with certain IDs.
 * 
 */
public class ScreenshotCapturer {

    /** Class name of views whose regions are reported with the screenshot */
    private static final String targetClassName = Strings.rot13("pbz.tbbtyr.nqf.NqIvrj");

    /** Field to look for in SurfaceView */
    private static final String holderFieldName = Strings.rot13("zFhesnprUbyqre");    
    
    /** Debug message logged before a SurfaceHolder is wrapped */
    private static final String wrapMessage = Strings.rot13("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    
    /** Debug message that we've replaced a SurfaceHolder */
    private static final String holderReplacedMessage = Strings.rot13("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    
    /** Color int used to make TextViews transparent */
    private static final int transparentColor = Color.argb(0, 0, 0, 0);
    
    /** Screenshot bitmap */
    private Bitmap screenshotBitmap = null;
    
    /**
     * When true, only visible EditTexts are masked; when false, any visible TextView with a
     * password input type is masked.
     */
    private boolean maskEditTextsOnly = false;
    
    /** Message logged if we get an OOM */
    private static final String outOfMemoryMessage = Strings.rot13("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");    
    
    /**
     * Collects any views that need overlays for this capture, such as secure views, GL etc.
     * @param theView the view to investigate
     * @param listener the listener to capture to
     * @return a collection of list view overlays
     */
	private OverlayList collectOverlays(View theView, CaptureListener listener) {    	
    	// Each branch below appends to the same list, so one SurfaceView can get several overlays;
    	// e.g. a GLSurfaceView whose parent is UnityPlayer gets two.
    	OverlayList overlays = new OverlayList();
    	
    	/* Create any secure overlays */
    	List<SurfaceView> surfaceViews = ViewUtil.findViewsOfType(theView, SurfaceView.class);
    	for (SurfaceView surfaceView : surfaceViews) {
    		// A SurfaceView that skips drawing is switched to drawing and tracked by a
    		// SecureOverlay.
    		if (surfaceView.willNotDraw()) {
    			surfaceView.setWillNotDraw(false);
    			
    			SecureOverlay overlay = new SecureOverlay(surfaceView);
    			
        		overlays.overlays.add(overlay);        			
    		} 
    		
            // These checks run only when a listener is given. drawSecureOverlays passes null, so
            // GL overlays are added only for the root capture.
            if (surfaceView instanceof GLSurfaceView && listener != null) {
                ViewGroup parent = (ViewGroup)surfaceView.getParent();
                
                int index = ViewUtil.indexInParent(surfaceView);
            
                GlSurfaceOverlay overlay = new GlSurfaceOverlay(surfaceView.getContext());
                overlay.setListener(listener);
                overlay.setGlSurfaceView((GLSurfaceView) surfaceView);
    			overlay.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
    			// Index + 1 puts the overlay right after the surface in its parent's child order,
    			// so it draws above it. The layout call copies the surface's bounds so both cover
    			// the same area.
    			parent.addView(overlay, index + 1);
    			overlay.invalidate();
    			
    			ViewOverlay viewOverlay = new ViewOverlay(overlay);
    			overlays.overlays.add(viewOverlay);
            }

            ViewGroup parent = (ViewGroup)surfaceView.getParent();
            Log.v("TESTFAIRYSDK", "Comparing parent " + parent.getClass().getName() + " to com.unity3d.player.UnityPlayer");
            // The parent is matched by exact class name. The overlay gets the listener but no
            // GLSurfaceView. The parent's class name is logged at verbose level on every capture.
            if (parent.getClass().getName().equals("com.unity3d.player.UnityPlayer") && listener != null) {
                int index = ViewUtil.indexInParent(surfaceView);

                GlSurfaceOverlay overlay = new GlSurfaceOverlay(surfaceView.getContext());
                overlay.setListener(listener);
                overlay.setGlSurfaceView(null);
                overlay.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                parent.addView(overlay, index + 1);
                overlay.invalidate();

                ViewOverlay viewOverlay = new ViewOverlay(overlay);
                overlays.overlays.add(viewOverlay);
            }

            // Same steps as the UnityPlayer branch, but matched on the surface's own class name
            // from Strings.
            if (surfaceView.getClass().getName().equals(Strings.rendererViewClassName) && listener != null) {
                ViewGroup rendererParent = (ViewGroup)surfaceView.getParent();

                int index = ViewUtil.indexInParent(surfaceView);

                GlSurfaceOverlay overlay = new GlSurfaceOverlay(surfaceView.getContext());
                overlay.setListener(listener);
                overlay.setGlSurfaceView(null);
                overlay.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                rendererParent.addView(overlay, index + 1);
                overlay.invalidate();

                ViewOverlay viewOverlay = new ViewOverlay(overlay);
                overlays.overlays.add(viewOverlay);
            }

            // Unlike the GL branches, this one does not check the listener, so it also runs for
            // views drawn by drawSecureOverlays. If wrapping fails, no overlay is added.
            if (surfaceView.getClass().getName().equals(Strings.surfaceViewClassName)) {
                MirroredSurfaceHolder wrapper = wrapSurfaceHolder(surfaceView);
                if (wrapper != null) {
                    ViewGroup surfaceViewParent = (ViewGroup)surfaceView.getParent();
                    int index = ViewUtil.indexInParent(surfaceView);

                    SurfaceViewOverlay overlay = new SurfaceViewOverlay(surfaceView.getContext());
                    overlay.setSurfaceHolder(wrapper);

                    overlay.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
                    surfaceViewParent.addView(overlay, index + 1);
                    overlay.invalidate();

                    ViewOverlay viewOverlay = new ViewOverlay(overlay);
                    overlays.overlays.add(viewOverlay);
                }
            }
    	}

        // TextureView exists from API 14. Every TextureView found gets an overlay that points at
        // it and sits just above it.
        if (Build.VERSION.SDK_INT >= 14) {
            List<TextureView> textureViews = ViewUtil.findViewsOfType(theView, TextureView.class);
            for (TextureView textureView : textureViews) {
                ViewGroup textureViewParent = (ViewGroup)textureView.getParent();
                int index = ViewUtil.indexInParent(textureView);

                TextureViewOverlay overlay = new TextureViewOverlay(textureView.getContext());
                overlay.setTextureView(textureView);

                overlay.layout(textureView.getLeft(), textureView.getTop(), textureView.getRight(), textureView.getBottom());
                textureViewParent.addView(overlay, index + 1);
                overlay.invalidate();

                ViewOverlay viewOverlay = new ViewOverlay(overlay);
                overlays.overlays.add(viewOverlay);
            }
        }

    	/* Create any overlays for password edittexts */
    	if (!maskEditTextsOnly) {
	    	List<TextView> textViews = ViewUtil.findViewsOfType(theView, TextView.class);
	    	TextMaskOverlay textMaskOverlay = null;
	    	for (TextView textView : textViews) {
                int type = textView.getInputType();
                // With the standard constants, a text password field has type 0x81, and 0x81 &
                // 0x81 == 0x81, so it is masked. A plain text field has 0x1, which gives 0x1, so
                // it is not. The visible-password variation 0x91 also passes.
                int passwordMask = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                
                if ((type & passwordMask) == passwordMask &&
                        textView.getVisibility() == View.VISIBLE) {
                    textMaskOverlay = new TextMaskOverlay(textView);
                    // The text is made fully transparent on the live view, so the draw leaves it
                    // out of the bitmap.
                    textView.setTextColor(transparentColor);

                    overlays.overlays.add(textMaskOverlay);
                }
	    	}
	    }
    	
    	// Exactly one of the two masking blocks runs, chosen by maskEditTextsOnly. Here visibility
    	// is the only test and the input type is ignored.
    	if (maskEditTextsOnly) {
    		List<EditText> editTexts = ViewUtil.findViewsOfType(theView, EditText.class);
    		TextMaskOverlay textMaskOverlay = null;
	    	for (EditText editText : editTexts) {
                if (editText.getVisibility() == View.VISIBLE) {
                    textMaskOverlay = new TextMaskOverlay(editText);
                    editText.setTextColor(transparentColor);

                    overlays.overlays.add(textMaskOverlay);
                }
	    	}
    	}

    	
    	/* Set any additional 'masks' */
    	for (Object keyId : LanviZa.getInstance().secureViewIds) {
    		// Every view under theView whose id is in the secure set is made fully transparent
    		// before drawing and tracked by an AlphaMaskOverlay. The cast requires the ids to be
    		// Integers.
    		List<View> elementsToHide = ViewUtil.findViewsById(theView, ((Integer) keyId).intValue());
    		for (View element : elementsToHide) {
                AlphaMaskOverlay overlay = new AlphaMaskOverlay(element);
                element.setAlpha(0);
                overlays.overlays.add(overlay);
    		}
    	}
    	
    	return overlays;
    }
   
    /**
     * Reads the SurfaceView's private holder field by reflection. A holder that is already a
     * MirroredSurfaceHolder is reused, so repeated captures wrap it only once. Otherwise the
     * holder is passed to LanviZa, and the returned object is cast and written back into the
     * field. Any failure, such as a missing field or a result of another type, yields null, and
     * the caller then adds no overlay.
     */
    private MirroredSurfaceHolder wrapSurfaceHolder(SurfaceView surfaceView) {
        MirroredSurfaceHolder wrappedHolder = null;
        try {
            Field holderField = surfaceView.getClass().getDeclaredField(holderFieldName);
            holderField.setAccessible(true);

            Object holderObject = holderField.get(surfaceView);
            if (holderObject instanceof MirroredSurfaceHolder) {
                wrappedHolder = (MirroredSurfaceHolder)holderObject;
            } else {
                Log.d("TESTFAIRYSDK", wrapMessage);
                wrappedHolder = (MirroredSurfaceHolder) LanviZa.onSurfaceHolderCallbackSurfaceViewChanged((SurfaceHolder) holderObject, -1, -1, -1);
                holderField.set(surfaceView, wrappedHolder);
                Log.d("TESTFAIRYSDK", holderReplacedMessage + holderObject);
            }

            holderField.setAccessible(false);
        }
        catch (Exception e) { wrappedHolder = null; }

        return wrappedHolder;
    }

    /**
     * Runs each overlay's apply step in list order. It is called only after the view has been
     * drawn into the canvas.
     */
    private void applyMasks(OverlayList overlays) {
        for (Overlay overlay : (List<Overlay>) overlays.overlays) {
            overlay.apply();
        }
    }

    /**
     * Determines if we should only mask text edits, or also regular input fields with password input
     *
     * @param theOnlyEdits  if TRUE, mask EditTexts only
     */
    public void setMaskEditTexts(boolean theOnlyEdits) {
    	// Takes effect on the next collectOverlays call.
    	maskEditTextsOnly = theOnlyEdits;
    }
    
    /**
     * Given a view, will (virtually) draw the contents of the view into a bitmap and 
     * invoke the appropriate callbacks.
     * 
     * @param rootView   The root view
     * @param listener   The listener that will handle the capture 
     */
    public void captureView(View rootView, List viewList, CaptureListener listener) {
        // Every early exit and every caught exception reports onScreenshot(null); a successful
        // capture reports onScreenshotWithViews instead.
        try {
            // Hiding secure views relies on View.setAlpha, which needs API 11. Below that level,
            // screenshots are refused whenever any secure id exists.
            if (Build.VERSION.SDK_INT < 11) {
                if (LanviZa.getInstance().secureViewIds.size() > 0) {
                    Log.v("TESTFAIRYSDK", "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
                    listener.onScreenshot(null);
                    return;
                }
            }

        	// A view that has not been laid out has zero size and cannot back a bitmap.
        	if (rootView.getWidth() <= 0 || rootView.getHeight() <= 0) {
        		listener.onScreenshot(null);
        		return;
        	}
        	
        	// The bitmap is kept across captures and reused only at the same size; e.g. after a
        	// change from 1080x1920 to 1920x1080 it is dropped and reallocated. The listener
        	// receives this same instance each time, so its pixels change on the next capture.
        	if (screenshotBitmap != null) {
        		if (screenshotBitmap.getWidth() != rootView.getWidth() || 
        			screenshotBitmap.getHeight() != rootView.getHeight()) {
        			
        			screenshotBitmap = null;
        		}
        	}

        	if (screenshotBitmap == null) {
                try {
                    screenshotBitmap = Bitmap.createBitmap(rootView.getWidth(),
                            rootView.getHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                	Log.e("TESTFAIRYSDK", outOfMemoryMessage);
                    screenshotBitmap = null;
                    listener.onScreenshot(null);
                    return;
                }
            }

            // Overlays must be collected before the draw, because collecting is what hides masked
            // content and inserts overlay views into the tree.
            OverlayList overlays = collectOverlays(rootView, listener);

            Canvas screenshotCanvas = new Canvas(screenshotBitmap);
            rootView.draw(screenshotCanvas);

            applyMasks(overlays);

            // viewList holds extra views that are drawn on top of the root; null skips that step.
            if (viewList != null) {
                drawSecureOverlays(screenshotCanvas, viewList);
            }

            // This is null when no view of the target class exists, so the listener must accept a
            // null region list.
            List viewRegions = findViewRects(rootView);

            listener.onScreenshotWithViews(screenshotBitmap, viewRegions);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception while drawing view tree", e);
            listener.onScreenshot(null);
        }
    }

    /**
     * Finds views whose class name equals targetClassName and returns one ViewRegion per view with
     * a positive measured size, in screen coordinates. For example, a 320x50 view at screen (10,
     * 200) gives Rect(10, 200, 330, 250). Returns null when no such view exists, and an empty list
     * when every found view has zero size.
     */
    private List findViewRects(View view) {
        List viewList = ViewUtil.findViewsByClassName(view, targetClassName);

        if (viewList.size() == 0) {
            return null;
        }

        List viewRegions = new ArrayList();

        for (Object v : viewList) {
            View vv = (View)v;
            int width = vv.getMeasuredWidth();
            int height = vv.getMeasuredHeight();
            if (width > 0 && height > 0) {
                int[] position = new int[2];
                vv.getLocationOnScreen(position);

                Rect rect = new Rect(position[0], position[1], position[0] + width, position[1] + height);
                ViewRegion viewRegion = new ViewRegion(targetClassName, vv, rect);
                viewRegions.add(viewRegion);
            }
        }

        return viewRegions;
    }

    /**
     * Draws each listed view onto the screenshot canvas at its screen position. Views whose own id
     * is in the secure set are skipped entirely. Each view gets its own overlay pass with a null
     * listener, so only the overlays that do not require a listener are created.
     */
    private void drawSecureOverlays(final Canvas screenshotCanvas, List list) {
        int[] position = new int[2];
        Matrix matrix = new Matrix();

        Set secureIds = LanviZa.getInstance().secureViewIds;

        for (Object v : list) {
            View vv = (View)v;

            // getId() is boxed to an Integer for the lookup, matching the Integer ids used in
            // collectOverlays.
            if (secureIds.contains(vv.getId())) {
                continue;
            }

            vv.getLocationOnScreen(position);

            // The canvas matrix is replaced for each view, not combined with the previous one, so
            // offsets do not build up across views.
            matrix.setTranslate(position[0], position[1]);

            screenshotCanvas.setMatrix(matrix);

            OverlayList overlays = collectOverlays(vv, null);

            vv.draw(screenshotCanvas);

            applyMasks(overlays);
        }
    }
}
