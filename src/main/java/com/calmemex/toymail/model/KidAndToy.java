/*
 * Pairs a kid with an optional toy and works out when they last exchanged a message, for display
 * and sorting. The constructor computes that date once from the session's sent and received mail
 * lists and caches it. The same pass also flags the pair unread. getDateLastMessageForDisplay and
 * compareTo read only the cached date, so changing the kid or toy later through the setters does
 * not refresh it.
 */
package com.calmemex.toymail.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.calmemex.toymail.R;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class KidAndToy implements Comparable {
    private Kid mKid;
    private Toy mToy;
    private boolean mUnread = false;
    private Calendar mDateLastMessage;

    /**
     * The date is read from the session now, so mail that arrives later is not reflected unless a
     * new pair is built.
     */
    public KidAndToy(Kid pKid, Toy pToy) {
        mKid = pKid;
        mToy = pToy;

        mKid = pKid;
        mToy = pToy;

        mDateLastMessage = getDateLastMessage();
    }

    public Kid getKid() {
        return mKid;
    }

    public void setKid(Kid pKid) {
        mKid = pKid;
    }

    public Toy getToy() {
        return mToy;
    }

    public void setToy(Toy pToy) {
        mToy = pToy;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public void setUnread(boolean pUnread) {
        mUnread = pUnread;
    }

    /**
     * Sent mail matches on kid name and parent name, and received mail on kid id. With a toy, the
     * model must match too; without one, any model counts. Within each list the last match in list
     * order wins. The later of the two dates is returned, the sent one on a tie, and null when
     * neither list matches.
     */
    public Calendar getDateLastMessage() {
        Session session = ApplicationController.getInstance().getSession();
        Calendar calendarSent = null;
        Calendar calendarReceived = null;

        ArrayList<Toymail> sent = session.getSentToymails();

        for (Toymail toymail : sent) {
            if (toymail.getKid().equals((mKid.getName()))
                    && toymail.getParent().equals(mKid.getParentName())) {
                if (mToy != null) {
                    if (toymail.getModel().equals(mToy.getModel())) {
                        calendarSent = Utils.parseDate(toymail
                                .getCreateTime());
                    }
                } else {
                    calendarSent = Utils.parseDate(toymail
                            .getCreateTime());
                }
            }
        }

        ArrayList<Toymail> receivedToymails = session.getReceivedToymails();

        for (Toymail toymail : receivedToymails) {
            if (toymail.getKidId().equals(mKid.getId())) {
                if (mToy != null) {
                    if (toymail.getModel().equals(mToy.getModel())) {
                        calendarReceived = Utils.parseDate(toymail.getCreateTime());
                        // Side effect: any matching received status message marks the pair unread,
                        // and nothing here sets it back to false.
                        if (toymail.isStatusMessage()) {
                            setUnread(true);
                        }
                    }
                } else {
                    calendarReceived = Utils.parseDate(toymail.getCreateTime());
                    if (toymail.isStatusMessage()) {
                        setUnread(true);
                    }
                }

            }
        }

        if (calendarSent != null && calendarReceived != null) {
            if (calendarSent.getTime().before(calendarReceived.getTime())) {
                return calendarReceived;
            } else {
                return calendarSent;
            }
        } else if (calendarSent == null) {
            return calendarReceived;
        } else {
            return calendarSent;
        }
    }

    /**
     * A date from today gives the today string and one from yesterday the yesterday string.
     * Anything older is shown as a numeric date with year, and no date gives an empty string.
     */
    public String getDateLastMessageForDisplay(Context context) {
        String time = "";

        if (mDateLastMessage == null) {
            time = "";
        } else if (Utils.isToday(mDateLastMessage)) {
            time = context.getResources().getString(R.string.today);
        } else if (Utils.isYesterday(mDateLastMessage)) {
            time = context.getResources().getString(R.string.yesterday);
        } else {
            long when = mDateLastMessage.getTimeInMillis();
            time = DateUtils.formatDateTime(context, when,
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }

        return time;
    }

    @Override
    public int compareTo(Object arg0) {
        // Throws ClassCastException if given anything other than a KidAndToy.
        KidAndToy kitAndToy = (KidAndToy) arg0;

        // Undated pairs sort before dated ones. When both are undated, a connected kid sorts
        // after one that is not, and two alike are equal.
        if (kitAndToy.mDateLastMessage == null || mDateLastMessage == null) {
            return (mDateLastMessage != null)
                    ? 1
                    : (kitAndToy.mDateLastMessage == null) ? Boolean.compare(mKid.isConnected(), kitAndToy.mKid.isConnected())
                    : -1;

        } else {
            // Ascending by time; equal times are equal.
            return mDateLastMessage.getTime().compareTo(kitAndToy.mDateLastMessage.getTime());
        }
    }
}
