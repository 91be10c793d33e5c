/*
 * Opens the back camera, shows its preview, and decodes barcode or QR text from preview frames.
 * The first non-blank result goes back to the caller through setResult, and the activity then
 * finishes. A "product" intent extra picks a compact dialog-style layout with a TextureView and a
 * center crop; without it, a full-screen SurfaceView layout is used. Both layouts reach open()
 * once their surface exists and the activity is resumed. Each frame arrives through a one-shot
 * preview callback, is cut to luminance on the main thread and decoded on a background
 * HandlerThread. The result is posted back to the main thread, which either finishes or re-arms
 * the callback, with the active, done and generation fields dropping work from a closed or paused
 * camera.
 */
package com.evratix.line;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ScanActivity extends Activity implements
SurfaceHolder.Callback, Camera.PreviewCallback, TextureView.SurfaceTextureListener {
/**
 * active is true only between onResume and onPause. done is set once a result has been delivered,
 * so the camera never reopens after that. product chooses the TextureView path over the
 * SurfaceView path. previewRotation, previewWidth and previewHeight are filled by open() and read
 * by transformPreview and onPreviewFrame.
 */
SurfaceView surface; TextureView texture; Camera camera; HandlerThread worker; Handler decodeHandler; int previewRotation = 0; int previewWidth = 0; int previewHeight = 0; boolean done=false, active=false, product=false;
/**
 * generation is bumped by every close(). Decode results and delayed re-arms compare it with the
 * value they captured, so work from an earlier camera session is ignored.
 */
final Handler uiHandler = new Handler(Looper.getMainLooper()); int generation=0;
/**
 * The theme has to be applied before super.onCreate for it to take effect. The decode thread
 * starts before either layout is built, so decodeHandler exists by the time any frame arrives. The
 * product branch returns early; otherwise the SurfaceHolder callback opens the camera when the
 * surface is created.
 */
@Override public void onCreate(Bundle s){ product=getIntent().getBooleanExtra("product", false); if(product)setTheme(R.style.ScannerTheme); super.onCreate(s); worker=new HandlerThread("lite-barcode"); worker.start(); decodeHandler=new Handler(worker.getLooper()); if(product){createCompactScanner(); return;} LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setBackgroundColor(0xFFF1F7FD); r.setFitsSystemWindows(true); TextView title=new TextView(this); title.setText(product?"สแกนบาร์โค้ดสินค้า":"สแกน QR ร้านค้า"); title.setTextSize(22); title.setTextColor(0xFF0644A4); title.setPadding(24,28,24,12); r.addView(title); TextView h=new TextView(this); h.setText(product?"วางบาร์โค้ดให้ชัดในกล้อง\nอ่านได้แล้วจะปิดอัตโนมัติ":"จัด QR ให้อยู่กลางภาพ"); h.setTextSize(16); h.setPadding(24,8,24,20); r.addView(h); surface=new SurfaceView(this); r.addView(surface,new LinearLayout.LayoutParams(-1,0,1)); surface.setOnClickListener(x->{try{if(camera instanceof Camera)camera.autoFocus(null);}catch(Exception ignore){}}); Button cancel=new Button(this); cancel.setText("ยกเลิก"); cancel.setTextSize(18); cancel.setOnClickListener(x->finish()); r.addView(cancel); setContentView(r); surface.getHolder().addCallback(this); }
/**
 * dp converts density-independent units to pixels; for example, at density 2.5, dp(16) returns 40.
 */
int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);} TextView label(String v,int s,int c){TextView t=new TextView(this);t.setText(v);t.setTextSize(s);t.setTextColor(c);t.setGravity(Gravity.CENTER);return t;} GradientDrawable rounded(int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(r));return g;}
/**
 * The compact scanner floats as a centered card over the caller, with the content behind dimmed to
 * 48%. Taps outside the card do not close it.
 */
void createCompactScanner(){ setFinishOnTouchOutside(false); Window window=getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams lp=window.getAttributes(); lp.dimAmount=.48f; lp.gravity=Gravity.CENTER; window.setAttributes(lp); LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(dp(16),dp(12),dp(16),dp(12)); r.setBackground(rounded(Color.WHITE,20));
LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); TextView title=label("สแกนบาร์โค้ด",21,0xFF15354E); title.setTypeface(null,Typeface.BOLD); head.addView(title,new LinearLayout.LayoutParams(0,dp(48),1)); Button close=new Button(this); close.setText("×"); close.setTextSize(28); close.setTextColor(0xFF15354E); close.setBackgroundColor(Color.TRANSPARENT); close.setContentDescription("ปิดหน้าสแกน"); close.setOnClickListener(x->finish()); head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48))); r.addView(head);
// availableHeight is the screen height in dp minus 240, clamped to 140..210. An 800dp-tall screen
// gives 560, clamped to 210; a 360dp-tall landscape screen gives 120, raised to 140.
FrameLayout viewport=new FrameLayout(this); viewport.setBackground(rounded(0xFF17283A,14)); viewport.setClipToOutline(true); int availableHeight=Math.min(210, Math.max(140, (int)(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density)-240)); r.addView(viewport,new LinearLayout.LayoutParams(-1,dp(availableHeight)));
// Tapping the preview requests a single autofocus pass, and failures are ignored. The overlay
// draws four corner brackets at 15%/85% of the width and 18%/65% of the height, with arms pointing
// inward, plus a thin red line across the middle.
texture=new TextureView(this); texture.setSurfaceTextureListener(this); viewport.addView(texture,new FrameLayout.LayoutParams(-1,-1)); texture.setOnClickListener(x->{try{if(camera instanceof Camera)camera.autoFocus(null);}catch(Exception ignore){}}); View overlay=new View(this){final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); @Override protected void onDraw(Canvas c){super.onDraw(c); float fw=getWidth(), fh=getHeight(), l=fw*.15f, right=fw*.85f, t=fh*.18f, b=fh*.65f, arm=dp(17); p.setColor(0xFF168BFF); p.setStrokeWidth(dp(3)); p.setStyle(Paint.Style.STROKE); for(float x:new float[]{l,right})for(float y:new float[]{t,b}){c.drawLine(x,y,x+(x==l?arm:-arm),y,p);c.drawLine(x,y,x,y+(y==t?arm:-arm),p);} p.setColor(0xAAFF4054); p.setStrokeWidth(dp(1)); c.drawLine(l,(t+b)/2,right,(t+b)/2,p); }}; overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); viewport.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
ImageView rear=new ImageView(this); rear.setImageResource(R.drawable.scanner_rear); rear.setScaleType(ImageView.ScaleType.FIT_CENTER); rear.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
// The 130dp image is anchored to the bottom with a negative margin, so only scannerSize dp stays
// visible. With availableHeight 210, scannerSize is min(58, 58.8) = 58 and the margin is -72dp.
float scannerSize=Math.min(58, availableHeight*.28f); FrameLayout.LayoutParams rearLp=new FrameLayout.LayoutParams(dp(130),dp(130), Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM); rearLp.bottomMargin=-dp(130-scannerSize); viewport.addView(rear,rearLp);
TextView instruction=label("เล็งบาร์โค้ดให้อยู่ในกรอบ",16,0xFF15354E); instruction.setTypeface(null,Typeface.BOLD); instruction.setPadding(0,dp(12),0,dp(3)); r.addView(instruction);
TextView status=label(getIntent().getBooleanExtra("editCode",false)?"อ่านได้แล้ว ใส่รหัสสินค้าอัตโนมัติ":"อ่านได้แล้ว เพิ่มเข้าตะกร้าอัตโนมัติ",13,0xFF687985); status.setPadding(0,0,0,dp(10)); r.addView(status);
// The window width is the screen width less 32dp, capped at 400dp. It must be set after
// setContentView.
Button cancel=new Button(this); cancel.setText("ยกเลิก"); cancel.setTextSize(16); cancel.setTextColor(0xFF164B85); GradientDrawable cancelBg=rounded(Color.WHITE,12); cancelBg.setStroke(dp(1),0xFFCBDCE8); cancel.setBackground(cancelBg); cancel.setOnClickListener(x->finish()); LinearLayout.LayoutParams cancelLp=new LinearLayout.LayoutParams(dp(132),dp(46)); cancelLp.gravity=Gravity.CENTER_HORIZONTAL; r.addView(cancel,cancelLp); setContentView(r); int margin=dp(32); window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-margin,dp(400)),WindowManager.LayoutParams.WRAP_CONTENT); }
/**
 * Returning true from onSurfaceTextureDestroyed lets the TextureView release the SurfaceTexture
 * itself once close() has detached the camera.
 */
@Override public void onSurfaceTextureAvailable(SurfaceTexture s,int w,int h){if(active)open(null);} @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){transformPreview();} @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s){close();return true;} @Override public void onSurfaceTextureUpdated(SurfaceTexture s){}
/**
 * A TextureView stretches the frame to fill itself. This matrix scales one axis up so the rotated
 * frame keeps its aspect ratio and the overflow is cropped evenly about the center. Example: a
 * 1280x960 preview at rotation 90 has frame aspect 0.75; a 300x210 view has aspect 1.43, so zoom
 * is 0.525, x scales by 1 and y by about 1.9. It does nothing until both the preview size and the
 * view size are known.
 */
void transformPreview(){ if(texture==null||previewWidth==0||texture.getWidth()==0||texture.getHeight()==0)return; boolean swap=previewRotation==90||previewRotation==270; float frame=(float)(swap?previewHeight:previewWidth)/(swap?previewWidth:previewHeight); float view=(float)texture.getWidth()/texture.getHeight(); float zoom=frame/view; Matrix m=new Matrix(); m.setScale(Math.max(1,zoom),Math.max(1,1/zoom),texture.getWidth()/2f,texture.getHeight()/2f); texture.setTransform(m); }
/**
 * The surface can appear before onResume; onResume opens the camera in that case.
 */
@Override public void surfaceCreated(SurfaceHolder h){ if(active)open(h); }
@Override public void surfaceChanged(SurfaceHolder h,int f,int w,int ht){}
@Override public void surfaceDestroyed(SurfaceHolder h){ close(); }
/**
 * Guards against a second open, an already delivered result, or a paused activity. The first
 * back-facing camera is used, falling back to id 0. The preview size is the largest area not above
 * 1280*960: 1280x720 qualifies, 1920x1080 does not. NV21 puts the Y plane in the first
 * width*height bytes, which luminance() relies on. The rotation formula turns a back camera
 * mounted at 90 with display rotation 0 into 90, and with rotation 1 into 0; front cameras get the
 * mirrored form. The preview size is read back after setParameters so the stored size is the one
 * actually in use. Any failure closes the camera, shows a toast and finishes.
 */
void open(SurfaceHolder h){ if(camera!=null||done||!active)return; try{ Camera.CameraInfo info=new Camera.CameraInfo(); int id=0; for(int i=0;i<Camera.getNumberOfCameras();i++){Camera.getCameraInfo(i,info); if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){id=i;break;}} camera=Camera.open(id); Camera.getCameraInfo(id,info); Camera.Parameters p=camera.getParameters(); Camera.Size best=null; for(Camera.Size s:p.getSupportedPreviewSizes())if(s.width*s.height<=1280*960&&(best==null||s.width*s.height>best.width*best.height))best=s; if(best!=null)p.setPreviewSize(best.width,best.height); p.setPreviewFormat(ImageFormat.NV21); List<String> modes=p.getSupportedFocusModes(); if(modes!=null){ if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); else if(modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); } camera.setParameters(p); int rot=getWindowManager().getDefaultDisplay().getRotation(); int d=0; if(rot==1)d=90; else if(rot==2)d=180; else if(rot==3)d=270; int rotation=info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT?(360-(info.orientation+d)%360)%360:(info.orientation-d+360)%360; previewRotation=rotation; Camera.Size visible=camera.getParameters().getPreviewSize(); previewWidth=visible.width; previewHeight=visible.height; camera.setDisplayOrientation(rotation); if(product){camera.setPreviewTexture(texture.getSurfaceTexture()); transformPreview();}else{camera.setPreviewDisplay(h);} camera.startPreview(); camera.setOneShotPreviewCallback(this); }catch(Exception e){ close(); Toast.makeText(this,product?"เปิดกล้องไม่ได้ กรุณาตรวจสิทธิ์กล้อง หรือพิมพ์รหัสสินค้าเอง":"เปิดกล้องไม่ได้ ลองใช้เพิ่มภาพ QR",Toast.LENGTH_LONG).show(); finish(); } }
/**
 * Frames from a replaced camera, after a result, or while paused are dropped. In product mode only
 * the crop matching the visible part of the texture is decoded; otherwise the whole frame is used.
 * The luminance copy is made before posting, so the decoder works on its own array. On a non-blank
 * result the camera is closed before finishing, and the extra key is "barcode" or "qr" depending
 * on the mode. Otherwise another single frame is requested after 180 ms, but only if the same
 * session is still open.
 */
@Override public void onPreviewFrame(final byte[] data,Camera c){ if(done||!active||c!=camera)return; final int g=generation; Camera.Size s=c.getParameters().getPreviewSize(); final int[] region=product?ScanPreviewGeometry.crop(s.width,s.height,previewRotation,texture.getWidth(),texture.getHeight()):new int[]{0,0,s.width,s.height}; final byte[] lum=ScanPreviewGeometry.luminance(data,s.width,region); decodeHandler.post(()->{String decoded=null;try{decoded=BarcodeDecoder.decode(lum,region[2],region[3],product);}catch(Exception ignore){} final String v=decoded; uiHandler.post(()->{ if(g!=generation||done||!active)return; if(v!=null&&!v.trim().isEmpty()){done=true; close(); setResult(RESULT_OK,new Intent().putExtra(product?"barcode":"qr",v)); finish(); } else uiHandler.postDelayed(()->{ if(g==generation&&!done&&active&&camera!=null)try{camera.setOneShotPreviewCallback(this);}catch(Exception ignore){} },180); }); }); }
/**
 * generation is incremented even when no camera is open, so any pending decode result becomes
 * stale.
 */
void close(){ generation++; if(camera!=null){try{camera.setPreviewCallback(null); camera.stopPreview();}catch(Exception ignore){} camera.release(); camera=null;} }
/**
 * Clearing both handlers removes the delayed re-arms and any queued decodes. A decode already
 * running still posts its result, but that result fails the generation check.
 */
@Override protected void onPause(){active=false;close(); uiHandler.removeCallbacksAndMessages(null); decodeHandler.removeCallbacksAndMessages(null); super.onPause();}
/**
 * If the surface survived the pause, no creation callback fires again, so the camera is opened
 * here for whichever view this activity built.
 */
@Override protected void onResume(){super.onResume(); active=true; if(product&&texture!=null&&texture.isAvailable())open(null); if(surface!=null&&surface.getHolder().getSurface().isValid())open(surface.getHolder());}
/**
 * quitSafely lets the decode looper finish messages already due and then stops the thread.
 */
@Override protected void onDestroy(){close(); uiHandler.removeCallbacksAndMessages(null); if(worker!=null)worker.quitSafely(); super.onDestroy();} }
