/*
 * Draws a receipt into a recorded Picture and then rasterises it in horizontal bands for an
 * ESC/POS printer. The drawing helpers share the y cursor: line, rule and pair move it down, and
 * block returns a height for the caller to add. sale and test fill in the content and end the
 * recording, so write must be called only after them, because it replays the picture down to y
 * plus a margin. The recording is 60000 dots tall, and line and pair throw once y passes 58000 so
 * content stays inside it.
 */
package com.evratix.line;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThermalReceipt {
    final int width; final TextPaint paint=new TextPaint(Paint.ANTI_ALIAS_FLAG); final Picture picture=new Picture();
    /**
     * y is the top of the next drawn element, and it starts below a 12-dot top margin.
     */
    final Canvas canvas; int y=12;
    ThermalReceipt(int paperWidthDots){width=paperWidthDots;canvas=picture.beginRecording(width,60000);canvas.drawColor(Color.WHITE);paint.setColor(Color.BLACK);}
    /**
     * Wraps the text at 24px inside the 12-dot side margins, then moves y down by the layout
     * height plus 4.
     */
    void line(String text,boolean bold,boolean center){
        paint.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);paint.setTextSize(24);
        StaticLayout l=StaticLayout.Builder.obtain(text,0,text.length(),paint,width-24)
                .setAlignment(center?Layout.Alignment.ALIGN_CENTER:Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(true).setLineSpacing(3,1).build();
        canvas.save();canvas.translate(12,y);l.draw(canvas);canvas.restore();y+=l.getHeight()+4;
        if(y>58000)throw new IllegalArgumentException("ใบเสร็จยาวเกินขนาดที่รองรับ");
    }
    /**
     * Draws a separator 6 dots below y and reserves 20 dots for it.
     */
    void rule(){Paint p=new Paint();p.setColor(Color.BLACK);canvas.drawLine(12,y+6,width-12,y+6,p);y+=20;}
    /**
     * Draws wrapped text at an explicit position without moving y, and returns its height so the
     * caller can add it.
     */
    int block(String t,int x,int top,int blockWidth,boolean bold,int size,Layout.Alignment align){
        paint.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);paint.setTextSize(size);
        StaticLayout l=StaticLayout.Builder.obtain(t,0,t.length(),paint,blockWidth).setAlignment(align)
                .setIncludePad(true).setLineSpacing(2,1).build();
        canvas.save();canvas.translate(x,top);l.draw(canvas);canvas.restore();return l.getHeight();
    }
    void pair(String label,String value,boolean bold){pair(label,value,bold,24);}
    void pair(String label,String value,boolean bold,int size){
        paint.setTextSize(size);paint.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
        // The 4 extra dots are slack on the measured value width. If the value needs more than 58%
        // of the inner width, for example over 208.8 of 360 dots on 384-dot paper, the label goes
        // on its own line and the value is right-aligned across the full width below it. Otherwise
        // the label and value share a row, with 14 dots between them, and y moves by the taller of
        // the two.
        int valueWidth=(int)Math.ceil(paint.measureText(value))+4;int inner=width-24;
        if(valueWidth>inner*.58f){
            line(label,bold,false);y+=block(value,12,y,inner,bold,size,Layout.Alignment.ALIGN_OPPOSITE)+4;
        }else{
            int ln=block(label,12,y,inner-valueWidth-14,bold,size,Layout.Alignment.ALIGN_NORMAL);
            int rn=block(value,width-12-valueWidth,y,valueWidth,bold,size,Layout.Alignment.ALIGN_OPPOSITE);
            y+=Math.max(ln,rn)+4;
        }
        if(y>58000)throw new IllegalArgumentException("ใบเสร็จยาวเกินขนาดที่รองรับ");
    }
    /**
     * An empty logo draws nothing, and so does bad Base64 or bytes that BitmapFactory cannot
     * decode. The scale limit is 100 on 384-dot paper and 128 on other widths, and the image is
     * centred with 10 dots below it.
     */
    void logo(String data){
        if(data==null||data.isEmpty())return;
        try{
            byte[] b=Base64.decode(data,Base64.DEFAULT);Bitmap bm=BitmapFactory.decodeByteArray(b,0,b.length);if(bm==null)return;
            float max=width==384?100f:128f;float s=ReceiptLogoLayout.scale(bm.getWidth(),bm.getHeight(),width-24,max);
            float w=bm.getWidth()*s,h=bm.getHeight()*s;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bm,null,new RectF((width-w)/2f,y,(width+w)/2f,y+h),p);y+=(int)Math.ceil(h)+10;
        }catch(IllegalArgumentException ignored){}
    }
    /**
     * Lays out the shop header, receipt title, number and date, the items, the total, then payment
     * rows and any adjustment history, and finally the footer.
     */
    static ThermalReceipt sale(JSONObject sale,int width,boolean copy,String logo) throws Exception {
        ThermalReceipt r=new ThermalReceipt(width);
        r.logo(logo);
        r.line(sale.optString("shop").isEmpty()?"EvraTix Lite":sale.optString("shop"),true,true);
        for(String k:new String[]{"owner","phone","address","tax"})if(!sale.optString(k).isEmpty())r.line((k.equals("tax")?"เลขผู้เสียภาษี ":"")+sale.optString(k),false,true);
        r.line(copy?"สำเนาใบเสร็จรับเงิน":"ใบเสร็จรับเงิน",true,true);
        // The number falls back to the sale id when no number is set.
        r.pair("เลขที่",sale.optString("number",sale.optString("id")),false,20);
        // ts is read as epoch milliseconds and formatted in the device's default time zone.
        r.pair("วันที่",new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.US).format(new Date(sale.optLong("ts"))),false,20);
        r.rule();r.pair("รายการ","จำนวนเงิน",true);JSONArray items=Store.items(sale);
        for(int i=0;i<items.length();i++){
            JSONObject it=items.getJSONObject(i);
            r.pair(it.optString("name").isEmpty()?"ไม่ระบุสินค้า":it.optString("name"),Money.format(it.optLong("price")*it.optInt("qty")),false);
            // Each item's amount is price times qty on the row above, and this smaller line below
            // shows the breakdown, so y is advanced by hand.
            int h=r.block(it.optInt("qty")+" × "+Money.format(it.optLong("price"))+" บาท",12,r.y,width-24,false,20,Layout.Alignment.ALIGN_NORMAL);
            r.y+=h+8;
        }
        r.rule();r.pair("รวมทั้งสิ้น",Money.format(sale.optLong("total"))+" บาท",true,26);r.rule();
        // Change is received minus cash: received 100 and cash 80 print 20, and exactly 0 switches
        // to the other label.
        if(sale.optLong("cash")>0||sale.optLong("received")>0){
            r.pair("ชำระเงินสด",Money.format(sale.optLong("cash")),false);
            r.pair("รับเงินสด",Money.format(sale.optLong("received")),false);
            long ch=sale.optLong("received")-sale.optLong("cash");
            r.pair(ch==0?"รับพอดี":"เงินทอน",Money.format(ch),false);
        }
        if(sale.optLong("transfer")>0)r.pair(sale.optString("channel","เงินโอน"),Money.format(sale.optLong("transfer")),false);
        if(sale.optLong("other")>0)r.pair("อื่น ๆ / ออนไลน์",Money.format(sale.optLong("other")),false);
        JSONArray history=Adjustments.history(sale);
        // Lists each void or refund, then the remaining balance, and is printed only when the sale
        // has history.
        if(history.length()>0){
            r.rule();r.line(Adjustments.status(sale),true,false);
            for(int i=0;i<history.length();i++){
                JSONObject h=history.getJSONObject(i);
                r.pair(h.optString("kind").equals("void")?"ยกเลิก":"คืนเงิน",Money.format(h.optLong("total")),false);
            }
            r.pair("ยอดคงเหลือ",Money.format(Adjustments.balance(sale)),true);
        }
        r.rule();r.line("ขอบคุณที่อุดหนุน",true,true);r.line("ออกโดย EvraTix Lite",false,true);
        // The recording must end here before write replays the picture.
        r.picture.endRecording();return r;
    }
    static ThermalReceipt test(int width){
        ThermalReceipt r=new ThermalReceipt(width);
        r.line("EvraTix Lite 1.015",true,true);r.line("ทดสอบเครื่องพิมพ์",true,true);
        r.line(width==384?"กระดาษ 58 มม.":"กระดาษ 80 มม.",false,true);r.rule();
        r.line("ภาษาไทย กา กิ กุ กี่ กุ้ง น้ำ",false,false);
        r.line("สินค้า 2 × 25.00 = 50.00",false,false);
        r.line("ยอดรวม 50.00 บาท",true,false);
        r.line("TEST 0123456789",false,true);
        r.picture.endRecording();return r;
    }
    /**
     * Sends a printer reset and left alignment, then adds a 12-dot bottom margin and prints in
     * bands of up to 128 rows. For example, y of 300 gives a total of 312, printed as bands of
     * 128, 128 and 56. Each band replays the picture shifted up by top, is sent through
     * EscPos.raster and flushed, and is followed by a 20ms pause. The band bitmap is recycled even
     * if a write fails.
     */
    void write(OutputStream out) throws Exception {
        // ESC @ (initialize printer), ESC a 0 (left alignment)
        out.write(new byte[]{27,64,27,97,0});
        int total=y+12;
        // Rasterize the recorded picture in bands of up to 128 rows
        for(int top=0;top<total;top+=128){
            int height=Math.min(128,total-top);Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
            try{
                Canvas c=new Canvas(bitmap);c.drawColor(Color.WHITE);c.translate(0,-top);c.drawPicture(picture);
                int[] pixels=new int[width*height];bitmap.getPixels(pixels,0,width,0,0,width,height);
                EscPos.raster(out,width,height,pixels);out.flush();Thread.sleep(20);
            }finally{bitmap.recycle();}
        }
    }
}
