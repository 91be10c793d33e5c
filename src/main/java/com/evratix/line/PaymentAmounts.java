/*
 * Holds one sale's payment split across cash, transfer and other means, with cash due, shortfall
 * and change worked out once in the constructor. calculate checks ranges before building an
 * instance, and requireComplete turns any remaining shortfall into a user-facing error.
 * cancelSplit is separate: it divides a cancelled amount over the three methods an order was paid
 * with.
 */
package com.evratix.line;

public final class PaymentAmounts
{
    public final long total;
    public final long received;
    public final long transfer;
    public final long other;
    /**
     * Cash due is whatever transfer and other leave uncovered. Shortfall and change are each
     * clipped at zero, so at most one of them is non-zero.
     */
    public final long cash;
    public final long shortfall;
    public final long change;
    private PaymentAmounts(long total,long received,long transfer,long other)
    {
        this.total = total; this.received = received; this.transfer = transfer;
        this.other = other; this.cash = total - transfer - other;
        // Example: total 10000, transfer 3000, other 0, received 5000 gives cash 7000, shortfall
        // 2000 and change 0.
        shortfall = Math.max(0,cash - received); change = Math.max(0,received - cash);
    }
    public static PaymentAmounts calculate(long total,long received,long transfer,long other)
    {
        // Every input is capped at 999999999 cents, so the sums and differences built from them
        // stay far inside long range.
        if(total <= 0 || total > 999999999L)
            throw new IllegalArgumentException("ยอดขายไม่ถูกต้อง");
        for(long money : new long[] { received,transfer,other })
            if(money < 0 || money > 999999999L)
                throw new IllegalArgumentException("จำนวนเงินเกินขอบเขต");

        // This check keeps the derived cash at zero or above.
        if(transfer + other > total)
            throw new IllegalArgumentException("ยอดโอนและอื่น ๆ รวมกันเกินยอดขาย");
        return new PaymentAmounts(total,received,transfer,other);
    }
    public void requireComplete()
    {
        if(shortfall > 0)
            throw new IllegalArgumentException("ยังขาด " +
                Money.format(shortfall) + " บาท");
    }

    /** Splits a cancelled amount proportionally; the rounding remainder goes to the last non-zero method. */
    public static long[] cancelSplit(long cancelAmount,long orderTotal,long cash,
        long transfer,long other)
    {
        if(orderTotal <= 0 || cancelAmount <= 0 || cancelAmount > orderTotal ||
            cash < 0 || transfer < 0 || other < 0 ||
            cash + transfer + other != orderTotal)
            throw new IllegalArgumentException("ยอดยกเลิกไม่ถูกต้อง");

        // Integer division rounds each share down. Cancelling 1000 of a 3000 order paid as 1000
        // cash and 2000 transfer gives 333 and 666, leaving a remainder of 1 that goes to
        // transfer. The three refunds therefore add up to cancelAmount.
        long refundCash = cash * cancelAmount / orderTotal;
        long refundTransfer = transfer * cancelAmount / orderTotal;
        long refundOther = other * cancelAmount / orderTotal;
        long remainder = cancelAmount - refundCash - refundTransfer - refundOther;
        if(other > 0)
            refundOther += remainder;
        else if(transfer > 0)
            refundTransfer += remainder;
        else
            refundCash += remainder;

        return new long[] { refundCash,refundTransfer,refundOther };
    }
}
