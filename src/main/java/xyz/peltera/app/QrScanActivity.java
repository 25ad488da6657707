/*
 * Builds the QR-code login scanner screen by overriding the capture activity's content setup: a
 * header with back, title and torch toggle, a hint, a black scanner area and a footer tip, stacked
 * vertically. The returned DecoratedBarcodeView is the one the superclass drives, decoding only QR
 * codes. Its built-in status text and viewfinder are hidden and replaced by a drawn corner-bracket
 * overlay, and a layout listener keeps the overlay's size equal to the decoder's framing
 * rectangle. The torch field is the toggle state read and flipped by the torch button's click
 * handler.
 */
package xyz.peltera.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;

import java.util.Collections;

public final class QrScanActivity extends CaptureActivity {
    /**
     * Torch state; starts false in each instance and is flipped only by the torch button, which
     * also picks its label from it.
     */
    private boolean torch;

    /**
     * The capture activity calls this to build the layout, so it must call setContentView itself
     * and return the barcode view the capture manager will control.
     */
    @Override
    protected DecoratedBarcodeView initializeContent() {
        getWindow().setStatusBarColor(NativeDesign.BG);
        getWindow().setNavigationBarColor(NativeDesign.BG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Pads the root for the system bars, so the header is not drawn under the status bar.
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(NativeDesign.BG);
        setContentView(root);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), 0, dp(12), 0);
        root.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));

        LinearLayout backButton = new LinearLayout(this);
        backButton.setGravity(Gravity.CENTER);
        backButton.addView(NativeDesign.icon(this, "back", NativeDesign.INK, 24));
        backButton.setContentDescription("返回");
        backButton.setOnClickListener(view -> finish());
        header.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView title = NativeDesign.text(this, "扫码登录", 20, true);
        header.addView(title, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        DecoratedBarcodeView barcodeView = new DecoratedBarcodeView(this, null);
        barcodeView.setStatusText("");
        // The default status text and viewfinder are hidden because the custom frame view below
        // draws the scan area instead.
        barcodeView.getStatusView().setVisibility(View.GONE);
        barcodeView.getViewFinder().setVisibility(View.GONE);
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(
                Collections.singletonList(BarcodeFormat.QR_CODE)));

        // The button starts with an empty action and gets its real listener afterwards, because
        // that listener has to call setText on torchButton, which cannot be referenced inside its
        // own initializer.
        Button torchButton = NativeDesign.button(this, "手电筒", () -> {
        }, false);
        torchButton.setTextSize(12);
        torchButton.setOnClickListener(view -> {
            torch = !torch;
            if (torch) {
                barcodeView.setTorchOn();
            } else {
                barcodeView.setTorchOff();
            }
            torchButton.setText(torch ? "关闭" : "手电筒");
        });
        header.addView(torchButton, new LinearLayout.LayoutParams(dp(72), dp(48)));

        TextView hint = NativeDesign.text(this,
                "扫描网页端的登录二维码", 15, false);
        hint.setGravity(Gravity.CENTER);
        hint.setTextColor(NativeDesign.MUTED);
        hint.setPadding(dp(16), dp(20), dp(16), dp(20));
        root.addView(hint);

        FrameLayout scannerHolder = new FrameLayout(this);
        scannerHolder.setBackgroundColor(Color.BLACK);
        // Zero height with weight 1 lets the scanner take all the vertical space left between the
        // hint and the tip.
        root.addView(scannerHolder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        scannerHolder.addView(barcodeView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        View frame = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                paint.setColor(0xff8ad9b2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(4));
                paint.setStrokeCap(Paint.Cap.ROUND);

                // The 3dp inset keeps the 4dp round-capped stroke inside the view bounds, so
                // corners are not clipped at the edges.
                int inset = dp(3);
                int arm = dp(28);
                int right = getWidth() - inset;
                int bottom = getHeight() - inset;
                // Eight segments, two per corner, each 28dp long, meeting at the inset corner
                // points.
                canvas.drawLines(new float[]{
                        inset, inset, inset + arm, inset,
                        inset, inset, inset, inset + arm,
                        right, inset, right - arm, inset,
                        right, inset, right, inset + arm,
                        inset, bottom, inset + arm, bottom,
                        inset, bottom, inset, bottom - arm,
                        right, bottom, right - arm, bottom,
                        right, bottom, right, bottom - arm},
                        paint);
            }
        };
        frame.setContentDescription("二维码扫描区域");
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // 248dp is only the starting size; the layout listener below resizes it.
        scannerHolder.addView(frame, new FrameLayout.LayoutParams(
                dp(248), dp(248), Gravity.CENTER));

        scannerHolder.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                 oldLeft, oldTop, oldRight, oldBottom) -> {
            // Side is the container's smaller dimension minus 40dp, clamped to 120–264dp; a
            // 360×500dp area gives min(320, 460)=320, capped to 264, while a 140dp-wide area gives
            // 100, raised to 120.
            int side = Math.max(dp(120), Math.min(dp(264),
                    Math.min(right - left - dp(40), bottom - top - dp(40))));
            // The decoder's framing rectangle gets the same side as the overlay, so the region
            // decoded matches the brackets on screen.
            barcodeView.getBarcodeView().setFramingRectSize(new Size(side, side));
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) frame.getLayoutParams();
            // Params are reset only on a real change, since setLayoutParams triggers another
            // layout pass and would otherwise refire this listener endlessly.
            if (params.width != side) {
                params.width = side;
                params.height = side;
                frame.setLayoutParams(params);
            }
        });

        TextView tip = NativeDesign.text(this,
                "识别后请确认登录设备", 13, false);
        tip.setTextColor(NativeDesign.MUTED);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(dp(20), dp(24), dp(20), dp(24));
        root.addView(tip);
        return barcodeView;
    }

    private int dp(int value) {
        return NativeDesign.dp(this, value);
    }
}
