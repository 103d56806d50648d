/*
 * A checkbox preference whose title can wrap onto several lines. After the standard binding, it
 * finds the title TextView in the bound row and turns off single-line mode. The four constructors
 * only pass their arguments to the superclass.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Enables the Preference widget title to be displayed on multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
  public CustomCheckboxPreference(final Context context)
  {
    super(context);
  } // end constructor

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
  } // end constructor

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
  } // end constructor

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
  {
    super(context, attrs, defStyle, defStyleRes);
  } // end constructor

  @Override
  public final void onBindViewHolder(final PreferenceViewHolder holder)
  {
    // Runs first so the row is fully bound before the title's line mode is changed.
    super.onBindViewHolder(holder);

    final TextView titleView = (TextView)holder.findViewById(android.R.id.title);
    // The lookup gives null when the row layout has no view with the platform title id; the title
    // is then left as it is.
    if (titleView != null)
      titleView.setSingleLine(false);
  } // end onBindViewHolder

} // end class CustomCheckboxPreference
