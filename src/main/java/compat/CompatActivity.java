package compat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * AppCompat base of the app's activities: the AppCompat dialogs and theme need it.
 */
public class CompatActivity extends AppCompatActivity
{
	public CompatActivity getCompatDelegate()
	{
		return this;
	}

	/**
	 * Makes the layout's toolbar the action bar.
	 */
	public void setActionBarToolbar(Toolbar toolbar)
	{
		setSupportActionBar(toolbar);
	}
}
