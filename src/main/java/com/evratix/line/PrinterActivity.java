/*
 * Builds a Bluetooth receipt-printer settings screen entirely in code, with no layout file, and
 * rebuilds the whole screen each time page() runs. The helpers label, button and check append to
 * whichever container body currently points at, and section swaps body for a new card inside the
 * scrolling list. Form values flow through save() into the PrinterConfig and are persisted before
 * any connect, test or printer switch. Printer work goes to the shared BluetoothPrinter, whose
 * Done callback reports back through refreshStatus and a dialog.
 */
package com.evratix.line;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PrinterActivity extends Activity {
    PrinterConfig config;
    BluetoothPrinter printer;
    EditText feed;
    CheckBox cut, automatic, drawer;
    /**
     * The container the widget helpers add to; page() and section() reassign it, so the order of
     * calls decides where each widget lands.
     */
    LinearLayout body;
    LinearLayout sections;
    TextView status;
    /**
     * Stays false while page() builds the form, so the spinner listeners ignore selection events
     * until every field they touch exists.
     */
    boolean ready = false;
    /**
     * Spinner position i maps to devices.get(i - 1), because position 0 is the placeholder entry.
     */
    List<BluetoothDevice> devices = new ArrayList<>();

    /**
     * Converts dp to pixels using the screen density and rounds; at density 2.0, dp(16) returns
     * 32.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        config = PrinterConfig.load(this);
        printer = BluetoothPrinter.get(this);
        page();
    }

    TextView label(String text, int sp) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(0xFF18334C); t.setPadding(0, dp(8),0,dp(8)); body.addView(t); return t;
    }

    GradientDrawable box(int fill) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(16)); g.setStroke(dp(1), 0xFFD7E5F2); return g;
    }

    void section(String title) {
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(14), dp(10), dp(14), dp(14));
        body.setBackground(box(0xFFFFFFFF));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(6),0,dp(6));
        sections.addView(body, p);
        // An empty title adds a card with no heading.
        if (!title.isEmpty()) label(title,19).setTypeface(null, Typeface.BOLD);
    }

    void button(String s, Runnable r) {
        Button b = new Button(this);
        // The style is chosen by matching the exact button text: the save and connect-and-remember
        // buttons get a filled primary look, and disconnect gets red text.
        boolean primary = s.equals("บันทึกเครื่องพิมพ์") || s.equals("เชื่อมต่อและจำเครื่อง");
        b.setAllCaps(false); b.setText(s); b.setTextSize(16); b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(primary ? 0xFFFFFFFF : (s.equals("ตัดการเชื่อมต่อ") ? 0xFFC83232 : 0xFF0644A4));
        b.setBackground(box(primary ? 0xFF087BFA : 0xFFFFFFFF));
        b.setPadding(dp(8),dp(8),dp(8),dp(8));
        b.setMinHeight(dp(50));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(5),0,dp(5));
        body.addView(b,p); b.setOnClickListener(v->r.run());
    }

    CheckBox check(String s,boolean v){CheckBox c=new CheckBox(this);c.setText(s);c.setTextSize(17);c.setTextColor(0xFF18334C);c.setChecked(v);body.addView(c);return c;}
    void message(String s){new AlertDialog.Builder(this).setMessage(s).setPositiveButton("ตกลง",null).show();}

    void page(){
        // Clears the form references so save() and refreshStatus() skip the form fields if this
        // pass returns early at the permission prompt.
        ready=false; feed=null; status=null;
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF1F7FD); root.setPadding(dp(12), dp(6), dp(12), dp(6)); setContentView(root);
        // Pads the root by its base padding plus the system bar insets, then consumes them so
        // children do not apply them again.
        root.setOnApplyWindowInsetsListener((v,w)->{
            v.setPadding(dp(12)+w.getSystemWindowInsetLeft(), dp(6)+w.getSystemWindowInsetTop(), dp(12)+w.getSystemWindowInsetRight(), dp(6)+w.getSystemWindowInsetBottom());
            return w.consumeSystemWindowInsets(); });
        root.requestApplyInsets();
        body=root;
        button("‹ กลับหลังบ้าน", this::finish);
        label("เครื่องพิมพ์ Bluetooth",23).setTypeface(null, Typeface.BOLD);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(true);
        sections = new LinearLayout(this);
        sections.setOrientation(LinearLayout.VERTICAL);
        sections.setPadding(0, 0, 0, dp(12));
        scroll.addView(sections);
        // Height 0 with weight 1 lets the scroll area fill the space left below the back button
        // and title.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        section("เลือกเครื่องพิมพ์");
        label("ESC/POS · 58 / 80 มม.",14);

        // Without permission the page stops here; request code 71 makes onRequestPermissionsResult
        // rebuild it.
        if(!BluetoothPrinter.permitted(this)){
            label("อนุญาตอุปกรณ์ใกล้เคียงเพื่อเลือกเครื่องที่จับคู่ไว้",17);
            button("อนุญาต Bluetooth",()->requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},71));
            return;
        }
        // If listing paired devices fails, the list stays empty and the error text is shown in
        // place.
        try{devices=printer.paired();}catch(Exception e){devices=new ArrayList<>();label(e.getMessage(),16);}
        button("เปิดการตั้งค่า Bluetooth / จับคู่เครื่อง", ()->{try{startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));}catch(Exception e){message("เปิดการตั้งค่า Bluetooth ของ Android เพื่อจับคู่เครื่องพิมพ์");}});
        // Saves any edited form first so the rebuild, which reloads fields from config, keeps the
        // user's changes.
        button("โหลดรายชื่อเครื่องใหม่", ()->{if(feed!=null)save();page();});

        label("เลือกเครื่องพิมพ์ที่จับคู่กับ Android แล้ว",17);
        Spinner selector=new Spinner(this);
        List<String>names=new ArrayList<>(); names.add("— เลือกเครื่องพิมพ์ —");int selectedDevice=0;
        // Preselects the device whose address matches the saved one; a match at devices index 2
        // gives spinner position 3, and no match leaves the placeholder at 0.
        for(int i=0;i<devices.size();i++){names.add(BluetoothPrinter.label(devices.get(i)));if(devices.get(i).getAddress().equals(config.address))selectedDevice=i+1;}
        selector.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names));
        body.addView(selector,new LinearLayout.LayoutParams(-1,dp(60)));selector.setSelection(selectedDevice);
        if(selectedDevice==0&&!config.address.isEmpty())label("เครื่องที่บันทึกไว้ยังไม่อยู่ในรายการ: "+config.address,14);

        label("ขนาดกระดาษ",18);Spinner size=new Spinner(this);String[]sizes={"58 mm","80 mm"};size.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,sizes));
        // A saved width of 80 selects index 1, and any other value shows 58 mm.
        body.addView(size,new LinearLayout.LayoutParams(-1,dp(60)));size.setSelection(config.paper==80?1:0);

        section("สถานะการเชื่อมต่อ");
        status=label("",17);refreshStatus();
        button("เชื่อมต่อและจำเครื่อง",()->run(null));
        button("ตัดการเชื่อมต่อ",()->{printer.pause();refreshStatus();Toast.makeText(this,"ตัดการเชื่อมต่อแล้ว",Toast.LENGTH_SHORT).show();});
        label("กดตัดการเชื่อมต่อเพื่อหยุดพิมพ์และเปิดลิ้นชัก จนกดเชื่อมต่อและจำเครื่องใหม่ ยังจำค่าของเครื่องไว้",14);

        section("กระดาษและการตัด");
        label("ปรับระยะท้ายบิล (มม.)",16); label("ใส่ −50 ถึง 50 เพื่อเพิ่ม/ลดจากค่ามาตรฐาน 58 มม. = 20 มม., 80 มม. = 0 มม. จำแยกตามเครื่องและขนาดกระดาษ",14);
        // A signed number field, so negative adjustments can be typed.
        feed=new EditText(this);feed.setSingleLine(true);feed.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);feed.setText(String.valueOf(config.adjust));feed.setBackground(box(0xFFF1F7FD));feed.setPadding(dp(12),dp(8),dp(12),dp(8));feed.setMinHeight(dp(48));body.addView(feed);
        cut=check("ตัดกระดาษหลังพิมพ์ (เครื่องที่มีใบมีด)",config.cut);
        label("เมื่อเปิดตัดกระดาษ จะเลื่อนท้ายบิลอย่างน้อย 24 มม. ให้พ้นหัวพิมพ์",14);
        section("พิมพ์อัตโนมัติ / ลิ้นชักเงินสด");
        automatic=check("พิมพ์ใบเสร็จอัตโนมัติหลังชำระเงิน",config.automatic);
        drawer=check("เปิดลิ้นชักอัตโนมัติเมื่อรับเงินสด",config.drawer);
        label("ลิ้นชักต้องต่อกับช่อง Cash Drawer ของเครื่องพิมพ์ การโอนล้วนและการพิมพ์ซ้ำจะไม่เปิดลิ้นชัก",14);
        section("บันทึกและทดสอบ");
        button("บันทึกเครื่องพิมพ์",()->{if(save())message("บันทึกเครื่องพิมพ์แล้ว");});
        // Reloads the config after saving so the test uses the persisted width, tail feed and cut
        // setting.
        button("ทดสอบพิมพ์ภาษาไทย",()->{if(!save())return;PrinterConfig c=PrinterConfig.load(this);run(o->{ThermalReceipt.test(c.pixels()).write(o);EscPos.finish(o,c.tail(),c.cut);});});
        // The cut test always feeds 24 and cuts, whatever the saved settings are.
        button("ทดสอบตัดกระดาษ",()->new AlertDialog.Builder(this).setMessage("เครื่องต้องมีใบมีดตัดกระดาษ และใส่กระดาษแล้ว").setNegativeButton("ยกเลิก",null).setPositiveButton("ทดสอบ",(d,w)->run(o->EscPos.finish(o,24,true))).show());
        button("ทดสอบเปิดลิ้นชัก",()->new AlertDialog.Builder(this).setMessage("เปิดลิ้นชักที่ต่อกับเครื่องพิมพ์?").setNegativeButton("ยกเลิก",null).setPositiveButton("เปิด",(d,w)->run(EscPos::drawer)).show());

        // A one-element array lets the anonymous listener update the last accepted position.
        int[]last={selectedDevice};
        // When the selection really changes, the form is saved for the old printer (or the spinner
        // reverts if that fails), the old link is dropped, and then the new address's profile is
        // loaded into the feed and cut fields and saved.
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long d){if(!ready||i==last[0])return;String a=i==0?"":devices.get(i-1).getAddress();if(a.equals(config.address))return;if(!save()){selector.setSelection(last[0]);return;}last[0]=i;printer.disconnect();
            config.address=a;config.profile(PrinterActivity.this);feed.setText(String.valueOf(config.adjust));cut.setChecked(config.cut);config.save(PrinterActivity.this);refreshStatus();}@Override public void onNothingSelected(AdapterView<?>parent){}});
        // Acts only on a real width change and only if the current form saved; if that fails, the
        // spinner reverts. Index 1 is 80 mm, anything else is 58.
        size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long d){if(!ready)return;int w=i==1?80:58;if(w==config.paper)return;if(!save()){size.setSelection(config.paper==80?1:0);return;}config.paper=w;config.profile(PrinterActivity.this);feed.setText(String.valueOf(config.adjust));config.save(PrinterActivity.this);}@Override public void onNothingSelected(AdapterView<?>p){}});
        ready=true;
    }

    /**
     * When feed is null the form was never built, so only the existing config is persisted. Empty
     * or non-numeric feed text, or any exception from config.save, shows the same input-error
     * dialog and returns false, which callers use to abort.
     */
    boolean save(){
        try{
            if(feed!=null){
                config.adjust=Integer.parseInt(feed.getText().toString().trim());
                config.cut=cut.isChecked();
                config.automatic=automatic.isChecked();config.drawer=drawer.isChecked();
            }
            config.save(this);return true;
        }catch(Exception e){message("กรอกระยะท้ายบิลเป็นจำนวนเต็ม −50 ถึง 50 มม.");return false;}
    }
    /**
     * The text checks paused, then busy, then connected, in that order; the color is green
     * whenever the saved address is connected, even when the text shows another state.
     */
    void refreshStatus(){
        if(status==null)return;
        status.setTextColor(printer.connected(config.address)?0xFF008968:0xFFA46B17);
        status.setText(printer.paused()?"ตัดการเชื่อมต่อแล้ว · หยุดใช้งานเครื่องพิมพ์":printer.busy.get()?"กำลังเชื่อมต่อ / ส่งข้อมูล…":printer.connected(config.address)?"เชื่อมต่อแล้ว":"ยังไม่ได้เชื่อมต่อ");
    }
    /**
     * A null job means connect only, through reconnect; otherwise the job is submitted to the
     * saved address. The form is always saved first, and an empty address stops before any
     * Bluetooth call.
     */
    void run(BluetoothPrinter.Work job){
        if(!save())return;
        if(config.address.isEmpty()){message("กรุณาเลือกเครื่องพิมพ์ก่อน");return;}
        // The callback skips all UI work once the activity is finishing or destroyed; a null error
        // means success, with a different message for connect-only and for jobs.
        BluetoothPrinter.Done done=error->{if(isFinishing()||isDestroyed())return;refreshStatus();message(error==null?(job==null?"เชื่อมต่อแล้ว":"ส่งคำสั่งแล้ว กรุณาตรวจผลที่เครื่องพิมพ์"):error);};
        // Refreshing right after dispatch lets the status show the busy state while the work runs.
        if(job==null)printer.reconnect(config.address,done);else printer.submit(config.address,job,done);refreshStatus();
    }
    /**
     * Only the result for request code 71 rebuilds the page, so newly granted access shows the
     * device list.
     */
    @Override public void onRequestPermissionsResult(int r,String[]p,int[]g){super.onRequestPermissionsResult(r,p,g);if(r==71)page();}
}
