/*
 * A clickable frame view that shows an icon chosen by its XML type attribute, with a badge counter
 * pinned to its top-right corner. The constructor reads the type, picks the icon through
 * getImageResource and starts the counter at zero. setValue updates the badge text, clears the
 * cached start intent and reruns adjustCounterVisibility, which setEnabled also calls.
 * getStartIntent lazily builds a VIEW intent for the type's link, and getRegistrationBodyText
 * builds a count-dependent message; both read the stored type and the last counter value.
 */
package com.zaltavan.clay.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavan.clay.R;
import com.zaltavan.clay.utils.DonutPlus;
import com.zaltavan.clay.utils.Log;

public class EngagementBarItem extends FrameLayout {

    /**
     * Accepted values of the type attribute; each maps to one icon, one link and one plural string
     * below.
     */
    static final String TYPE_FRIEND_REQUESTS = "friend_requests";
    static final String TYPE_MESSAGES = "messages";
    static final String TYPE_ASK_ME_QUESTIONS = "ask_me_questions";
    static final String TYPE_PROFILE_VIEWS = "profile_views";
    /**
     * XML namespace that the type attribute is read from in the layout.
     */
    static final String NAMESPACE_XML_MYB = "http://schemas.zaltavan.com/apk/res/myb";

    private static final String TAG = "EngagementBarItem";

    /**
     * Fixed size, in pixels, that the constructor hands to setLayoutParams.
     */
    private static final int COUNTER_WIDTH = 87;
    private static final int COUNTER_HEIGHT = 52;

    /** The type of the engagement bar item. */
    private String type;
    /**
     * Last value passed to setValue; it drives badge visibility, the friend-requests link and the
     * registration text.
     */
    private int counterValue = 0;
    /** The view module that holds the text for the counter value */
    private TextView counter;

    /**
     * Cache filled by getStartIntent; null means the intent must be built again.
     */
    private Intent startIntent;

    /**
     * Builds the image and counter views and reads the type from the XML attributes
     * @param context
     * @param attrs
     */
    public EngagementBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setLayoutParams(new LayoutParams(COUNTER_WIDTH, COUNTER_HEIGHT));

        final ImageView image = new ImageView(context);
        // Lets the icon take on the frame's pressed and focused states, so its selector drawable
        // reacts to clicks anywhere on the item.
        image.setDuplicateParentStateEnabled(true);
        // A missing attribute yields null, which getImageResource rejects with
        // IllegalArgumentException, so the type has to be set in XML.
        type = attrs.getAttributeValue(NAMESPACE_XML_MYB, "type");
        final int resid = getImageResource(type);
        image.setImageResource(resid);
        addView(image);

        // add a counter view
        counter = new TextView(context, null, R.style.Counter);
        counter.setBackgroundResource(R.drawable.counter);

        // pin the counter to the top-right corner
        final LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);

        counter.setLayoutParams(lp);
        counter.setTextAppearance(context, R.style.TextAppearance_Counter);
        counter.setGravity(Gravity.CENTER);
        // Starts with an empty, hidden badge. setValue uses the counter field, so this call must
        // come after the counter is created.
        setValue(0, false);
        addView(counter);
    }
    
    protected int getImageResource(String type) {
        int drawable;
        if (TYPE_FRIEND_REQUESTS.equals(type)) {
            drawable = R.drawable.selector_friend_requests;
        } else if (TYPE_MESSAGES.equals(type)) {
            drawable = R.drawable.selector_messages;
        } else if (TYPE_ASK_ME_QUESTIONS.equals(type)) {
            drawable = R.drawable.selector_ask_me_questions;
        } else if (TYPE_PROFILE_VIEWS.equals(type)) {
            drawable = R.drawable.selector_profile_views;
        } else {
            throw new IllegalArgumentException("Invalid type '" + type + "' was provided for EngagementBarItem");
        }
        return drawable;
    }

    /**
     * Sets the int value of the counter module that shows unread messages or
     * questions etc.
     * @param value
     * @param hasMore whether to show "10+" instead of the value
     */
    public void setValue(int value, boolean hasMore) {
        Log.v(TAG, "Setting my value to " + value);
        final String strValue;

        this.counterValue = value;
        // The start intent depends on the value, so it is built again on its next use.
        startIntent = null;

        // hasMore wins over the value, so setValue(3, true) shows 10+. Otherwise a zero or
        // negative value gives empty text: 0 shows nothing and 7 shows 7.
        if (hasMore) strValue = "10+";
        else if (value <= 0) strValue = "";
        else strValue = String.valueOf(value);

        counter.setText(strValue);
        adjustCounterVisibility();
    }

    protected void adjustCounterVisibility() {
        final TextView counter = this.counter;

        // The badge shows only while the view is enabled and the value is positive. A disabled
        // item hides it even when there are counts, and enabling the item again restores it.
        if (isEnabled() && counterValue > 0) {
            if (counterValue >= 1)
                counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The super call comes first so that isEnabled already reports the new state when
        // visibility is recomputed.
        super.setEnabled(enabled);
        adjustCounterVisibility();
    }

    protected Intent getStartIntent() {
        // Built once and cached until setValue changes the counter, which the friend-requests
        // target depends on.
        if (startIntent == null) {
            final String type = this.type;
            if (type == null) {
                throw new IllegalStateException("Trying to get the start intent for an EngagementBarItem that has a " +
                        "null type. This shouldn't happen.");
            }

            final Uri contentUri;

            if (type.equals(TYPE_ASK_ME_QUESTIONS)) {
                contentUri = Uri.parse("myb://m.app.example/askme/");
            } else if (type.equals(TYPE_FRIEND_REQUESTS)) {
                // Zero gives the plain friends link; any other value, including a negative one,
                // gives the requests link.
                if (counterValue == 0)
                    // User has no friend requests, just show the friends page
                    contentUri = Uri.parse("myb://m.app.example/friends/");
                else
                    // User has requests, show them the 'Find and Manage' page
                    contentUri = Uri.parse("myb://m.app.example/friends/1");

            } else if (type.equals(TYPE_MESSAGES)) {
                contentUri = Uri.parse("myb://m.app.example/messages/");
            } else if (type.equals(TYPE_PROFILE_VIEWS)) {
                contentUri = Uri.parse("myb://m.app.example/views/");
            } else {
                throw new IllegalStateException("Trying to get the start intent for an EngagementBarItem that has an " +
                                                "invalid or unsupported type");
            }
            final Intent i = new Intent(Intent.ACTION_VIEW, contentUri);

            // Restrict to MYB mobile
            if (Integer.parseInt(Build.VERSION.SDK) > 4) {
                DonutPlus.setIntentPackage(i, "com.zaltavan.m");
            }

            startIntent = i;
        }

        return startIntent;
    }

    /**
     * Shared null-type guard used by getRegistrationBodyText.
     */
    private void validateState() {
        if (type == null) {
            throw new IllegalStateException("Trying to get the registration body text for an " +
                    "EngagementBarItem that has a null type. This shouldn't happen.");
        }
    }
    protected String getRegistrationBodyText() {
        validateState();

        final String type = this.type;
        final String bodyText;
        // A zero count uses one shared string for every type; any other count goes to the type's
        // plural resource.
        if (counterValue == 0) {
            bodyText = getContext().getString(R.string.registration_body_zero_anything);
        } else {
            final int resourceId;
            if (type.equals(TYPE_ASK_ME_QUESTIONS)) {
                resourceId = R.plurals.registration_body_ask_me_questions;
            } else if (type.equals(TYPE_FRIEND_REQUESTS)) {
                resourceId = R.plurals.registration_body_friend_requests;
            } else if (type.equals(TYPE_MESSAGES)) {
                resourceId = R.plurals.registration_body_messages;
            } else if (type.equals(TYPE_PROFILE_VIEWS)) {
                resourceId = R.plurals.registration_body_profile_views;
            } else {
                throw new IllegalStateException("Trying to get the registration body text for an " +
                        "EngagementBarItem that has an invalid or unsupported type");
            }

            // counterValue is passed twice: once to choose the plural form and once as the format
            // argument, so counts such as 1 and 5 can get different wording, each filled with its
            // own number.
            bodyText = getContext().getResources().getQuantityString(resourceId, counterValue, counterValue);
        }
        return bodyText;
    }

    public final String getType() {
        return type;
    }
}
