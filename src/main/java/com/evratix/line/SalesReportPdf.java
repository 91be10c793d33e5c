/*
 * Draws a paginated sales report onto an Android PdfDocument and saves it to a file. write builds
 * the period text and then calls header, summary, channels, a note paragraph, details and finish,
 * in that order, on one instance. All drawing shares one Paint, the current page and canvas, and a
 * vertical cursor y. Before drawing a block, the code calls ensure, which starts a new page if the
 * block would pass BOTTOM. newPage finishes the old page with its footer and redraws a short
 * heading on later pages, plus the column header while table is set.
 */
package com.evratix.line;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class SalesReportPdf {
	/**
	 * Page edges in points on the 595-wide page; BOTTOM is the lowest y a block may reach, leaving
	 * room for the footer rule at 802.
	 */
	static final float LEFT = 32f, RIGHT = 563f, BOTTOM = 790f;
	static final int INK = 0xFF18334C, BLUE = 0xFF087BFA, MUTED = 0xFF62778A, LINE = 0xFFDAE5F0, PALE = 0xFFEEF5FC, NAVY = 0xFF0644A4, RED = 0xFFBC3333;
	/**
	 * Seven edges bounding six table columns; text columns start at COL[i]+5 and numeric ones are
	 * right-aligned to COL[i+1]-5.
	 */
	static final float[] COL = {LEFT, 129f, 244f, 319f, 396f, 476f, RIGHT};
	final PdfDocument document = new PdfDocument();
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	PdfDocument.Page page;
	Canvas canvas;
	float y;
	int pageNo;
	String period;
	List<Bitmap> assets = new ArrayList<Bitmap>();
	/**
	 * Set only while details draws rows, so a page break inside the table repeats the column
	 * header; rowIndex keeps counting across pages so the stripes continue.
	 */
	boolean table;
	int rowIndex;

	SalesReportPdf(String period) {
		this.period = period;
		// Page 1 starts at once so canvas is usable before header runs; it gets no short heading
		// because header draws the full title there.
		newPage();
	}

	void style(float size, boolean bold, int color) {
		paint.setTextSize(size);
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		paint.setColor(color);
	}

	void text(String value, float x, float baseline, float size, boolean bold, int color) {
		style(size, bold, color);
		canvas.drawText(value, x, baseline, paint);
	}

	void right(String value, float edge, float baseline, float size, boolean bold, int color) {
		style(size, bold, color);
		// Style is applied before measureText so the width matches the font actually drawn.
		canvas.drawText(value, edge - paint.measureText(value), baseline, paint);
	}

	void rect(float x, float top, float width, float height, int color) {
		paint.setColor(color);
		canvas.drawRect(x, top, x + width, top + height, paint);
	}

	void rule(float top) {
		paint.setColor(LINE);
		paint.setStrokeWidth(.7f);
		canvas.drawLine(LEFT, top, RIGHT, top, paint);
	}

	/**
	 * Splits on newlines with limit -1 so blank and trailing lines survive, then breaks each line
	 * greedily by measured width, even mid-word; Math.max(1, …) forces progress when a single
	 * character is wider than width. Example: "a\n\nb" gives "a", "", "b".
	 */
	List<String> wrap(String value, float width, float size, boolean bold) {
		style(size, bold, INK);
		List<String> out = new ArrayList<String>();
		for (String input : value.split("\n", -1)) {
			if (input.isEmpty()) {
				out.add("");
				continue;
			}
			String rest = input;
			while (!rest.isEmpty()) {
				int count = Math.max(1, paint.breakText(rest, true, width, null));
				out.add(rest.substring(0, count));
				rest = rest.substring(count);
			}
		}
		return out;
	}

	/**
	 * First baseline sits at top+size, and lines are 1.5×size apart; y is not moved and no page
	 * check is made, so the caller advances y.
	 */
	void wrapped(List<String> lines, float x, float top, float size, boolean bold, int color) {
		for (int i = 0; i < lines.size(); i++) text(lines.get(i), x, top + size + i * size * 1.5f, size, bold, color);
	}

	/**
	 * Checks room per line, so a long paragraph can continue on the next page.
	 */
	void paragraph(String value, float size, int color) {
		for (String line : wrap(value, RIGHT - LEFT, size, false)) {
			ensure(size * 1.5f);
			text(line, LEFT, y + size, size, false, color);
			y += size * 1.5f;
		}
	}

	void newPage() {
		if (page != null) {
			footer();
			document.finishPage(page);
		}
		// Pre-increment numbers the first page 1; the size is A4 in points.
		page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNo).create());
		canvas = page.getCanvas();
		canvas.drawColor(Color.WHITE);
		y = 32f;
		// Later pages get title, period, rule and optional column header; y ends at 73, or 96 with
		// the header.
		if (pageNo > 1) {
			text("รายงานยอดขาย", LEFT, y + 14f, 14f, true, NAVY);
			right(period, RIGHT, y + 14f, 10f, false, MUTED);
			y += 27f;
			rule(y);
			y += 14f;
			if (table) tableHeader();
		}
	}

	void ensure(float height) {
		if (y + height > BOTTOM) newPage();
	}

	/**
	 * Uses the current pageNo, so it must run before pageNo is incremented for the next page.
	 */
	void footer() {
		rule(802f);
		text("ออกโดย EvraTix Lite", LEFT, 821f, 9f, false, MUTED);
		right("หน้า " + pageNo, RIGHT, 821f, 9f, false, MUTED);
	}

	/**
	 * Reserves needed+30 so a heading is not left alone at the page bottom; the title takes a 10
	 * gap plus 29.
	 */
	void section(String title, float needed) {
		ensure(needed + 30f);
		y += 10f;
		text(title, LEFT, y + 15f, 15f, true, NAVY);
		y += 29f;
	}

	/**
	 * Tiles are 53 high; the value font shrinks from 18 by one point until it fits width minus 24
	 * of padding or reaches 9. The value is white on accent tiles, red if it starts with "-",
	 * green for labels beginning with กำไร, else navy.
	 */
	void tile(float x, float top, float width, String label, String value, boolean accent) {
		rect(x, top, width, 53f, accent ? BLUE : PALE);
		text(label, x + 12f, top + 18f, 10f, false, accent ? Color.WHITE : MUTED);
		float size = 18f;
		style(size, true, NAVY);
		while (size > 9f && paint.measureText(value) > width - 24f) {
			size -= 1f;
			style(size, true, NAVY);
		}
		text(value, x + 12f, top + 41f, size, true, accent ? Color.WHITE : (value.startsWith("-") ? RED : (label.startsWith("กำไร") ? 0xFF008968 : NAVY)));
	}

	void header(Store store, Bitmap logo) {
		if (logo != null) {
			assets.add(logo);
			// Fits the logo into a 65×65 box at the top right, keeping its aspect ratio; 200×100
			// scales by 0.325 to 65×32.5.
			float scale = Math.min(65f / logo.getWidth(), 65f / logo.getHeight());
			RectF target = new RectF(RIGHT - 65f, 32f, RIGHT - 65f + logo.getWidth() * scale, 32f + logo.getHeight() * scale);
			canvas.drawBitmap(logo, null, target, paint);
		}
		text("รายงานยอดขาย", LEFT, 54f, 23f, true, NAVY);
		y = 67f;
		// An empty shop name falls back to the app name.
		String shop = store.get("shop").isEmpty() ? "EvraTix Lite" : store.get("shop");
		String[] keys = {"shop", "owner", "phone", "address", "tax"};
		for (String key : keys) {
			String row = key.equals("shop") ? shop : store.get(key);
			if (row.isEmpty()) continue;
			if (key.equals("tax")) row = "เลขผู้เสียภาษี " + row;
			// The shop row is 12pt bold with an 18 advance; the others are 10pt with 15, that is
			// 1.5×size.
			List<String> lines = wrap(row, 440f, key.equals("shop") ? 12f : 10f, key.equals("shop"));
			wrapped(lines, LEFT, y, key.equals("shop") ? 12f : 10f, key.equals("shop"), INK);
			y += lines.size() * (key.equals("shop") ? 18f : 15f);
		}
		y += 5f;
		paragraph("ช่วงวันที่ " + period, 11f, MUTED);
		y += 12f;
		rect(LEFT, y, RIGHT - LEFT, 2f, BLUE);
		y += 15f;
	}

	void summary(ReportData data, long[] values) {
		// 181 covers three tile rows: the last starts at 122 and is 53 high, giving 175, plus a
		// small gap.
		ensure(181f);
		tile(LEFT, y, 257f, "ยอดขายสุทธิ", Money.format(data.net) + " บาท", true);
		// values[0] is shown as the bill count and values[7] as the return count.
		tile(306f, y, 257f, "จำนวนบิลขาย", values[0] + " บิล", false);
		tile(LEFT, y + 61f, 257f, "ยอดขายก่อนหัก", Money.format(data.gross), false);
		tile(306f, y + 61f, 257f, "คืนสินค้า · " + values[7] + " ครั้ง", Money.format(data.returned), false);
		tile(LEFT, y + 122f, 257f, "ยกเลิกบิล", Money.format(data.cancelled), false);
		// Sums the same four channels that channels lists separately.
		tile(306f, y + 122f, 257f, "ยอดรับสุทธิรวม", Money.format(data.cash + data.promptpay + data.merchant + data.other), false);
		y += 186f;
		ensure(90f);
		tile(LEFT, y, 257f, "ต้นทุนสินค้า (ที่ระบุ)", Money.format(data.cost), false);
		tile(306f, y, 257f, data.profitLabel(), Money.format(data.profit), false);
		y += 61f;
		paragraph(data.costNote(), 10f, MUTED);
		y += 8f;
	}

	void pair(String label, long value) {
		ensure(23f);
		text(label, LEFT + 10f, y + 15f, 11f, false, INK);
		right(Money.format(value) + " บาท", RIGHT - 10f, y + 15f, 11f, true, NAVY);
		y += 24f;
		rule(y);
	}

	void channels(ReportData data) {
		section("ยอดรับสุทธิตามช่องทาง", 100f);
		pair("เงินสด", data.cash);
		pair("เงินโอน / พร้อมเพย์", data.promptpay);
		pair("QR ร้านค้า / แม่มณี", data.merchant);
		pair("อื่น ๆ / ออนไลน์ / โครงการรัฐ", data.other);
		y += 5f;
	}

	void tableHeader() {
		rect(LEFT, y, RIGHT - LEFT, 23f, PALE);
		String[] heads = {"วันที่ / เวลา", "เลขบิล", "ประเภท", "เงินเข้า", "หักออก", "ยอดสุทธิสะสม"};
		for (int i = 0; i < heads.length; i++) {
			// The first three headings are left-aligned; the amount headings are right-aligned to
			// the next edge.
			if (i < 3) text(heads[i], COL[i] + 5f, y + 16f, 9f, true, INK);
			else right(heads[i], COL[i + 1] - 5f, y + 16f, 9f, true, INK);
		}
		y += 23f;
	}

	void details(List<JSONObject> rows) {
		section("รายการขาย / คืน / ยกเลิก", 48f);
		table = true;
		tableHeader();
		if (rows.isEmpty()) {
			paragraph("ยังไม่มีรายการในช่วงนี้", 11f, MUTED);
			return;
		}
		SimpleDateFormat when = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
		long net = 0L;
		for (JSONObject row : rows) {
			String kind = row.optString("kind");
			String label = kind.equals("sale") ? "ขาย" : kind.equals("void") ? "ยกเลิก" : "คืน";
			int color = kind.equals("sale") ? NAVY : RED;
			long amount = row.optLong("total");
			// The running balance starts at 0; sales add, and every other kind subtracts. Example:
			// sale 500, then return 200, gives 500 then 300.
			net += kind.equals("sale") ? amount : -amount;
			ensure(23f);
			if (rowIndex++ % 2 == 0) rect(LEFT, y, RIGHT - LEFT, 23f, 0xFFF5F8FC);
			// Prefers effective_ts and falls back to ts.
			text(when.format(new Date(row.optLong("effective_ts", row.optLong("ts")))), LEFT + 5f, y + 15f, 8f, false, INK);
			text(row.optString("number"), COL[1] + 5f, y + 15f, 8f, false, NAVY);
			text(label, COL[2] + 5f, y + 15f, 9f, true, color);
			right(kind.equals("sale") ? Money.format(amount) : "-", COL[4] - 5f, y + 15f, 9f, false, INK);
			right(kind.equals("sale") ? "-" : Money.format(amount), COL[5] - 5f, y + 15f, 9f, false, RED);
			right(Money.format(net), COL[6] - 5f, y + 15f, 9f, true, NAVY);
			y += 23f;
			rule(y);
		}
		// Cleared before the total box so a page break there draws no column header.
		table = false;
		ensure(29f);
		rect(LEFT, y, RIGHT - LEFT, 27f, PALE);
		text("ยอดสุทธิในช่วงที่เลือก", LEFT + 6f, y + 18f, 10f, true, NAVY);
		right(Money.format(net) + " บาท", RIGHT - 6f, y + 18f, 10f, true, NAVY);
		y += 27f;
	}

	/**
	 * Closes the last page with its footer; call it once, after all drawing.
	 */
	void finish(File output) throws IOException {
		footer();
		document.finishPage(page);
		page = null;
		try (OutputStream stream = new FileOutputStream(output)) {document.writeTo(stream);}
	}

	public static void write(File output, Store store, long start, long end, Bitmap logo) throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy", new Locale("th", "TH"));
		// end is treated as exclusive, so end-1 shows the last included day.
		String period = date.format(new Date(start)) + " - " + date.format(new Date(end - 1L));
		SalesReportPdf pdf = new SalesReportPdf(period);
		// The document is closed even if a step throws.
		try {
			List<JSONObject> rows = store.ledger(start, end);
			ReportData data = new ReportData(rows);
			pdf.header(store, logo);
			pdf.summary(data, store.summary(start, end));
			pdf.channels(data);
			pdf.y += 10f;
			pdf.paragraph("วันที่ในตารางเป็นวันที่มีผลต่อยอดขาย · ยอดสะสมเริ่มจาก 0 ในช่วงที่เลือก\nคืนหักวันที่คืน · ยกเลิกยอดคงเหลือหักวันที่ขายเดิม", 9f, MUTED);
			pdf.details(rows);
			pdf.finish(output);
		} finally {pdf.document.close();}
	}
}
