/*
 * Dialog button listener with an empty onClick, so the button only closes its alert.
 */
package com.draravio.pi;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {

    }
};
