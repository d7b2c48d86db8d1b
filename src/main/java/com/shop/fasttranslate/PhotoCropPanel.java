/*
 * Shows a full-screen photo crop editor. A CropCanvas draws the bitmap fitted to the view and
 * turned by a multiple of 90 degrees, and lets one finger move the selection or drag its edges and
 * corners. A row of buttons resets the selection, rotates, cancels or confirms. The selection is
 * kept as fractions of the rotated image, so it does not depend on view size. The stack's layout
 * keeps room for the hint bubble above the image, and the Listener hears cancel or confirm at most
 * once.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PhotoCropPanel extends LinearLayout {
    /**
     * onConfirm gets the rotation, normalized to 0, 90, 180 or 270, and a copy of the selection,
     * so later edits on the canvas do not change what the listener holds.
     */
    interface Listener { void onConfirm(int rotation, RectF selection); void onCancel(); }
    /**
     * decided latches after the first cancel or confirm, so repeated taps cannot reach the
     * listener a second time.
     */
    private final CropCanvas crop; private final Listener listener; private final TextView hint; private boolean decided;
    PhotoCropPanel(Context context, Bitmap bitmap, boolean ru, int rotation, RectF selection, Listener listener) {
        // Being clickable makes the panel consume touches the canvas declines, so they do not fall
        // through to views behind it. setContentInsets(0,0,0) gives the base padding.
        super(context); this.listener=listener; setOrientation(VERTICAL); setBackgroundColor(Color.BLACK); setClickable(true); setContentInsets(0,0,0);
        // This replaces the default description the canvas sets on itself with the label chosen by
        // ru.
        crop=new CropCanvas(context,bitmap,rotation,selection); crop.setContentDescription(ru?"\u041e\u0431\u043b\u0430\u0441\u0442\u044c \u0444\u043e\u0442\u043e: \u043f\u0435\u0440\u0435\u0442\u0430\u0449\u0438\u0442\u0435 \u0440\u0430\u043c\u043a\u0443 \u0438\u043b\u0438 \u0435\u0451 \u0443\u0433\u043e\u043b":"\u7167\u7247\u9009\u533a\uff1a\u62d6\u52a8\u6846\u5185\u79fb\u52a8\uff0c\u62d6\u52a8\u8fb9\u89d2\u8c03\u6574\u5927\u5c0f");
        hint=new TextView(context); hint.setText(ru?"\u0414\u0432\u0438\u0433\u0430\u0439\u0442\u0435 \u0431\u0435\u043b\u0443\u044e \u0440\u0430\u043c\u043a\u0443 \u0434\u043b\u044f \u0442\u043e\u0447\u043d\u043e\u0433\u043e \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u0430":"\u62d6\u52a8\u767d\u6846\u53ef\u9009\u62e9\u533a\u57df\u7cbe\u51c6\u7ffb\u8bd1");
        hint.setTextSize(14); hint.setTextColor(Color.WHITE); hint.setGravity(Gravity.CENTER); hint.setIncludeFontPadding(false); hint.setLineSpacing(dp(2),1);
        android.graphics.drawable.GradientDrawable hb=new android.graphics.drawable.GradientDrawable();
        hb.setColor(0xFF303030); hb.setCornerRadius(dp(20)); hint.setBackground(hb); hint.setPadding(dp(14),dp(10),dp(14),dp(10));
        // topInset is set from the hint's measured height before bounds are recomputed. Only then
        // can the hint be placed 12dp above the image, never closer than 4dp to the top.
        FrameLayout stack=new FrameLayout(context){@Override protected void onLayout(boolean changed,int l,int t,int r,int b){
            super.onLayout(changed,l,t,r,b); crop.topInset=hint.getMeasuredHeight()+dp(12); crop.updateBounds();
            // Example at density 3: a hint 100px tall above bounds.top 529 is placed at
            // 529-100-36=393.
            int hw=(getWidth()-hint.getMeasuredWidth())/2; int ht=Math.max(dp(4),Math.round(crop.bounds.top)-hint.getMeasuredHeight()-dp(12));
            hint.layout(hw,ht,hw+hint.getMeasuredWidth(),ht+hint.getMeasuredHeight()); crop.invalidate();
        }};
        stack.addView(crop,new FrameLayout.LayoutParams(-1,-1)); stack.addView(hint,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER_HORIZONTAL|Gravity.TOP));
        // Height 0 with weight 1 gives the stack all the height left after the button row.
        addView(stack,new LayoutParams(-1,0,1)); android.widget.LinearLayout buttons=new android.widget.LinearLayout(context);
        buttons.setGravity(Gravity.CENTER); addView(buttons,new LayoutParams(-1,-2));
        // full and rotate act on the canvas alone and never call the listener.
        addIconButton(buttons,R.drawable.ui_icon_crop_full,ru?"\u0412\u0441\u0451 \u0444\u043e\u0442\u043e":"\u6574\u5f20\u56fe",crop::full); addIconButton(buttons,R.drawable.ui_icon_crop_rotate,ru?"\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c":"\u65cb\u8f6c",crop::rotate); addIconButton(buttons,R.drawable.ui_icon_crop_cancel,ru?"\u041e\u0442\u043c\u0435\u043d\u0430":"\u53d6\u6d88",this::cancel); addIconButton(buttons,R.drawable.ui_icon_crop_confirm,ru?"\u041f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438":"\u786e\u8ba4\u7ffb\u8bd1",this::confirm);
    }
    void cancel(){if(decided)return; decided=true; listener.onCancel();}
    private void confirm(){if(decided)return; decided=true; listener.onConfirm(crop.rotation,new RectF(crop.selection));}
    /**
     * Dropping the drag state makes later MOVE events be ignored until a fresh DOWN. requestLayout
     * reruns the stack layout that recomputes topInset and bounds.
     */
    void refreshLayout(){crop.pointer=-1; crop.action=0; crop.start=null; requestLayout();}
    /**
     * Bottom padding is 20dp plus at least 24dp even when the inset is smaller. setPadding is
     * skipped when nothing changed, which avoids a needless relayout.
     */
    void setContentInsets(int left,int right,int bottom){int l=dp(8)+left,r=dp(8)+right,b=dp(20)+Math.max(dp(24),bottom); if(l!=getPaddingLeft()||r!=getPaddingRight()||b!=getPaddingBottom())setPadding(l,dp(10),r,b);}
    // 每个按钮居中放在等宽、高 56dp 的单元格内
    private void addIconButton(android.widget.LinearLayout parent,int res,String name,Runnable action){
        android.widget.FrameLayout cell=new android.widget.FrameLayout(getContext());
        parent.addView(cell,new LayoutParams(0,dp(56),1));
        ImageButton b=new ImageButton(getContext()); b.setImageDrawable(getContext().getDrawable(res)); b.setImageTintList(android.content.res.ColorStateList.valueOf(Color.WHITE)); b.setScaleType(ImageView.ScaleType.CENTER_INSIDE); b.setContentDescription(name); b.setMinimumWidth(0); b.setMinimumHeight(0); b.setBackgroundTintList(null);
        // The 4dp inset leaves a 40dp circle inside the 48dp button, and 13dp padding leaves the
        // icon 22dp.
        android.graphics.drawable.GradientDrawable circle=new android.graphics.drawable.GradientDrawable(); circle.setShape(android.graphics.drawable.GradientDrawable.OVAL); circle.setColor(0xFF282828); b.setBackground(new android.graphics.drawable.InsetDrawable(circle,dp(4))); b.setPadding(dp(13),dp(13),dp(13),dp(13));
        b.setOnClickListener(v->action.run());
        cell.addView(b,new android.widget.FrameLayout.LayoutParams(dp(48),dp(48),Gravity.CENTER));
    }
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    private static final class CropCanvas extends View {
        /**
         * selection holds left, top, right and bottom as fractions of bounds, which is the
         * on-screen rectangle of the rotated, fitted image. pointer is the tracked pointer id, or
         * -1 when no drag is active.
         */
        final Bitmap bitmap; int rotation; final RectF selection=new RectF(0,0,1,1),bounds=new RectF(); final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final Matrix image=new Matrix(); int pointer=-1,action; float topInset,downX,downY; float[] start;
        /**
         * The double modulo maps negative angles into 0..359, so -90 becomes 270. A null selection
         * leaves the whole image selected.
         */
        CropCanvas(Context c,Bitmap b,int rot,RectF sel){super(c); bitmap=b; rotation=(rot%360+360)%360; if(sel!=null)selection.set(sel); setContentDescription("Photo crop");}
        /**
         * rotate resets the selection because fractions taken in the old orientation would mark a
         * different area. requestLayout then refits the swapped width and height.
         */
        void full(){selection.set(0,0,1,1); invalidate();} void rotate(){rotation=(rotation+90)%360; full(); requestLayout();}
        float updateBounds(){int bw=rotation%180==0?bitmap.getWidth():bitmap.getHeight(); int bh=rotation%180==0?bitmap.getHeight():bitmap.getWidth();
            // Padding is 12% of the smaller free side, capped at 24dp. Example at density 3: width
            // 1000, height 1600 and topInset 100 give padding min(72,120)=72, and a 4000x3000
            // bitmap at 0 degrees gets scale min(856/4000, 1356/3000)=0.214.
            float padding=Math.min(dp(24),Math.min(getWidth(),Math.max(1,getHeight()-topInset))*0.12f); float scale=Math.min(Math.max(1,getWidth()-padding*2)/bw,Math.max(1,getHeight()-topInset-padding*2)/bh);
            // Continuing the example, bounds are 856x642, with left 72 and top
            // 100+(1500-642)/2=529.
            bounds.set((getWidth()-bw*scale)/2,topInset+(getHeight()-topInset-bh*scale)/2,(getWidth()+bw*scale)/2,topInset+(getHeight()-topInset+bh*scale)/2); return scale;}
        /**
         * The matrix moves the bitmap's center to the origin, rotates, scales, then centers it on
         * bounds, so the rotated picture fills bounds exactly.
         */
        @Override protected void onDraw(Canvas cv){super.onDraw(cv); float scale=updateBounds(); image.reset(); image.postTranslate(-bitmap.getWidth()/2f,-bitmap.getHeight()/2f); image.postRotate(rotation); image.postScale(scale,scale); image.postTranslate(bounds.centerX(),bounds.centerY()); cv.drawBitmap(bitmap,image,paint);
            RectF r=new RectF(bounds.left+selection.left*bounds.width(),bounds.top+selection.top*bounds.height(),bounds.left+selection.right*bounds.width(),bounds.top+selection.bottom*bounds.height());
            // The side strips span only the selection's height, so no area is darkened twice.
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x99000000); cv.drawRect(bounds.left,bounds.top,bounds.right,r.top,paint); cv.drawRect(bounds.left,r.bottom,bounds.right,bounds.bottom,paint); cv.drawRect(bounds.left,r.top,r.left,r.bottom,paint); cv.drawRect(r.right,r.top,bounds.right,r.bottom,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.WHITE); paint.setStrokeWidth(dp(2)); cv.drawRect(r,paint); paint.setStyle(Paint.Style.FILL); for(float x:new float[]{r.left,r.right})for(float y:new float[]{r.top,r.bottom})cv.drawCircle(x,y,dp(5),paint);}
        // 拖动标志位：1 左边，2 上边，4 右边，8 下边，16 整体移动
        @Override public boolean onTouchEvent(MotionEvent e){if(bounds.isEmpty())return false; int m=e.getActionMasked(); float x=e.getX(),y=e.getY();
            // Touches more than 28dp outside the selection are declined. On a narrow box both
            // opposite edges can be within slop, and then left and top win. start snapshots the
            // selection so that each move is measured from it, not from the previous result.
            if(m==MotionEvent.ACTION_DOWN){RectF r=new RectF(bounds.left+selection.left*bounds.width(),bounds.top+selection.top*bounds.height(),bounds.left+selection.right*bounds.width(),bounds.top+selection.bottom*bounds.height()); float slop=dp(28); if(x<r.left-slop||x>r.right+slop||y<r.top-slop||y>r.bottom+slop)return false; action=0; if(Math.abs(x-r.left)<slop)action|=1; else if(Math.abs(x-r.right)<slop)action|=4; if(Math.abs(y-r.top)<slop)action|=2; else if(Math.abs(y-r.bottom)<slop)action|=8; if(action==0)action=16; pointer=e.getPointerId(0); downX=x; downY=y; start=new float[]{selection.left,selection.top,selection.right,selection.bottom}; return true;}
            // A second finger or a cancel ends the drag. Deltas are the total movement since DOWN,
            // as fractions of bounds. The minimum size is 64 image pixels, capped at 1, so an
            // image 4000 pixels wide gives 0.016. A null result leaves the selection unchanged.
            if(e.getPointerCount()>1||m==MotionEvent.ACTION_CANCEL){pointer=-1;return true;} if(m==MotionEvent.ACTION_MOVE&&pointer>=0){int i=e.findPointerIndex(pointer); if(i<0)return true; float imgW=rotation%180==0?bitmap.getWidth():bitmap.getHeight(),imgH=rotation%180==0?bitmap.getHeight():bitmap.getWidth(); float[]v=CameraRoiGeometry.drag(start,action,(e.getX(i)-downX)/bounds.width(),(e.getY(i)-downY)/bounds.height(),Math.min(1,64f/imgW),Math.min(1,64f/imgH)); if(v!=null)selection.set(v[0],v[1],v[2],v[3]); invalidate(); return true;}if(m==MotionEvent.ACTION_UP){pointer=-1;return true;} return pointer>=0;}
        /**
         * The nested class is static, so it cannot call the panel's dp and needs its own copy.
         */
        private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    }
}
