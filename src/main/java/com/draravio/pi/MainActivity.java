/*
 * Runs pi calculations for one screen: the Start button computes all digits either natively
 * (AGM+FFT) or in Java with Machin's formula, the nth-digit button computes nine digits ending at
 * a chosen position, and a search dialog looks for a digit pattern in the stored result. Button
 * listeners validate the input and call startCalculation, which stops any old run and then starts
 * the activity itself as a Runnable on a static thread. That worker posts text to the editor
 * through small Runnable classes and checks the static volatile stopRequested and paused flags
 * through getQuitThread. It can hold a wake lock during the run and play a sound when it finishes.
 * Menu items flip those flags and save three settings in shared preferences.
 */
package com.draravio.pi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class MainActivity extends AppCompatActivity implements Runnable
{
//  native functions
	public native int pi_css5(int digits);

	public native int search_digits(String pattern, int occurrence,
			StringBuffer matched_sequence);

	public native int nth_digit_pi(int n);

	public native int nth_digit_pi_g(int n);	// Gourdon's algorithm

	public native void set_digits(String result);

	public native int get_digits();

	/**
	 * Requested digit count, or digit position for the nth-digit path; it is static and read by
	 * the worker thread, and startCalculation overwrites it from the precision field.
	 */
	public static int digits = 1000000;
	public boolean skipIdleWait = false; // set once the message queue stayed busy too long, skips further waits
	public boolean useBellard = false;  // nth digit calculation instead of all digits
	public MediaPlayer player = null;
	public AudioManager audioManager = null;
	public SharedPreferences prefs = null;
	public boolean useAgm = true;		// AGM+FFT (native) instead of Machin's formula
	public boolean useWakelock = false;
	public boolean playSound = true;
	public Dialog searchDialog = null;
	public EditText editor;
	public EditText precisionInput;
	public ProgressBar progressBar;
	/**
	 * Machin's formula is pi = 16·atan(1/5) − 4·atan(1/239): 16/5 and 4/239 are the first terms,
	 * and 25 = 5² and 57121 = 239² divide each term to give the next odd power.
	 */
	public static final BigDecimal TWO = new BigDecimal(2), FOUR = new BigDecimal(4), FIVE = new BigDecimal(5),
			SIXTEEN = new BigDecimal(16), TWO_HUNDRED_THIRTY_NINE = new BigDecimal(239), TWENTY_FIVE = new BigDecimal(25), FIFTY_SEVEN_THOUSAND_ONE_HUNDRED_TWENTY_ONE = new BigDecimal(57121);
	/**
	 * Running state of the Machin series, kept between display batches: piSum is the partial sum,
	 * order the current odd denominator, and term1 and term2 the powers before division by order.
	 */
	public BigDecimal piSum;
	public BigDecimal order;
	public BigDecimal term1;
	public BigDecimal term2;
	public int termIndex;
	/**
	 * Static so that a calculation outlives the activity instance that started it; stopRequested
	 * and paused are volatile so the worker sees changes made on the UI thread.
	 */
	public static Thread calcThread = null;
	public static volatile boolean stopRequested = false;
	public static volatile boolean paused = false;
	
	public final StartClickListener startListener = new StartClickListener();
	public final NthDigitClickListener nthDigitListener = new NthDigitClickListener();
	public final SearchClickListener searchListener = new SearchClickListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		getDelegate().setSupportActionBar(toolbar);
		String v;
		try 
		{
			v = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
		} 
		catch (PackageManager.NameNotFoundException nnfe) 
		{
			Log.e(this.getClass().getSimpleName(), "Name not found", nnfe);
			v = "";
		}
		// The title shows the version only briefly; the delayed post at the end of onCreate resets
		// it to the plain name after 3 seconds.
		setTitle(getResources().getString(R.string.app_name) + " v" + v);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		useAgm = prefs.getBoolean("do_AGM", true);
		useWakelock = prefs.getBoolean("do_wakelock", false);
		playSound = prefs.getBoolean("do_sound", true);
		
		editor = findViewById(R.id.editor);
		precisionInput = findViewById(R.id.num_digits);
		progressBar = findViewById(R.id.progress_bar);
		
		// The thread is static, so a calculation can outlive a recreated activity. Showing the
		// progress bar here reflects that state, unless the run is stopping: onDestroy asked for
		// that, and the old thread hides only the old activity's bar.
		if (calcThread != null && calcThread.isAlive() && !stopRequested) 
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			progressBar.setVisibility(View.INVISIBLE);
		}
		
        findViewById(R.id.start).setOnClickListener(startListener);
        findViewById(R.id.nth_digit).setOnClickListener(nthDigitListener);
        
		editor.requestFocus();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Show initial message
		editor.post(new SetHtmlTextRunnable("<font color=\"#808080\"><br>Touch the Start button to begin Pi calculation</font><br>"));
		// Restore title after 3 seconds
		editor.postDelayed(new Runnable() 
		{
			public void run() 
			{
				setTitle(R.string.app_name);
			}
		}, 3000);
	}
	
	/**
	 * Hides the soft keyboard for whichever view has focus in the given window. A null window, a
	 * missing service or no focused view does nothing, and any exception is swallowed.
	 */
	public static void hideKeyboard(MainActivity context, Window window) {
        try {
            final InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            final View focusView;

            if (null != window && null != imm
                    && null != (focusView = window.getCurrentFocus())) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        } catch (Exception ignored) {}
    }
	
	/**
	 * Start button: selects the all-digits path (AGM or Machin, as set in settings) before
	 * starting.
	 */
	public final class StartClickListener implements View.OnClickListener
	{
		public final void onClick(View v) {
			MainActivity.hideKeyboard(MainActivity.this,
					MainActivity.this.getWindow());
			editor.requestFocus();
			MainActivity.this.useBellard = false; // use AGM or Machin method
	        startCalculation();
		}
	};
	
	/**
	 * Nth-digit button: selects the Bellard/Gourdon path, where the precision field holds a digit
	 * position.
	 */
	public final class NthDigitClickListener implements View.OnClickListener
	{
		public final void onClick(View v) {
			MainActivity.hideKeyboard(MainActivity.this,
					MainActivity.this.getWindow());
			editor.requestFocus();
			MainActivity.this.useBellard = true; // use Bellard/Gourdon method
			startCalculation();
		}
	};
	
	/**
	 * Search button of the pattern dialog: reads the pattern and the occurrence number, asks the
	 * native search, and reports the result either in the editor or in an alert.
	 */
	public final class SearchClickListener implements View.OnClickListener
	{
		public final void onClick(View v) 
		{
			String sequence;
			if (searchDialog != null) 
			{
				MainActivity.hideKeyboard(MainActivity.this,
						searchDialog.getWindow());
				sequence = ((EditText) searchDialog.findViewById(R.id.search_pattern)).getText().toString();
				StringBuffer matched_sequence = new StringBuffer();
				AlertDialog alertDialog;
				int occurrence = 0, pos;
				try
				{
					occurrence = Integer.parseInt(((EditText) searchDialog.findViewById(R.id.search_occurrence)).getText().toString());
					// Zero and negative numbers get the same invalid-occurrence alert as text that
					// does not parse.
					if (occurrence <= 0) throw new Exception();
				}
				catch (Exception e2)
				{
					alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle("Invalid Occurrence #");
					alertDialog.setMessage("Please enter the desired occurrence number, must be 1 or more");
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new NoOpClickListener());
					alertDialog.show();
					return;
				}
				// A negative result means not found. Otherwise the position is shown plus one, so
				// a result of 0 is reported as digit position 1.
				pos = search_digits(sequence, occurrence, matched_sequence);
				if (pos >= 0)
				{
					// dismiss dialog
					searchDialog.dismiss();
					// show message in Editor
					String digitsFound;
					if (occurrence > 1) digitsFound = "\nOccurrence " + occurrence + " of the pattern was found at Pi digit position ";
					else digitsFound = "\nThe pattern was found at Pi digit position ";
					postAppend(digitsFound + (pos + 1) + ":\n");
					postAppendHtml(matched_sequence + "<br>");
					return;
				}
				else
				{
					// The search dialog is dismissed only on success, so after a miss the user can
					// edit the pattern and search again.
					alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle("Not Found");
					if (occurrence > 1) alertDialog.setMessage("Occurrence " + occurrence + " of the pattern was not found");
					else alertDialog.setMessage("The pattern was not found");
				}
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new NoOpClickListener());
				alertDialog.show();
			}
		}
	};

	/**
	 * Builds the search dialog for id 0, which the menu requests through showDialog, and keeps it
	 * in searchDialog, which SearchClickListener reads. Any other id yields null.
	 */
	public Dialog onCreateDialog(int id) {
	    switch (id) 
	    {
	    case 0:
	    	searchDialog = new Dialog(MainActivity.this);
	    	searchDialog.setContentView(R.layout.search_dialog);
	    	searchDialog.setTitle("Search for Patterns in Pi");
	    	((TextView)searchDialog.findViewById(R.id.search_text3)).setText("(" + get_digits() + " digits available to search)");
	        searchDialog.findViewById(R.id.search).setOnClickListener(searchListener);
	    	return searchDialog;
	    default:
	        return null;
	    }
	}
	
	/**
	 * Runs before each showing, so the count of available digits is refreshed after later
	 * calculations store more.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
	    switch (id) 
	    {
	    case 0:
	    	((TextView)dialog.findViewById(R.id.search_text3)).setText("(" + get_digits() + " digits available to search)");
			dialog.findViewById(R.id.search_pattern).requestFocus();
	    	return;
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Releases the completion-sound player when the activity leaves the foreground; run() creates
	 * a new one the next time a sound plays.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (player != null) 
		{
			player.release();
			player = null;
		}
	}

	/**
	 * Stops any running calculation, validates the precision field, and then either starts the
	 * worker or asks for confirmation when the chosen method would be slow for that many digits.
	 */
	public void startCalculation()
	{
		int limit = 200000;
		int precision;
		
		// If thread is still running, request quit and wait for it to finish
		if (calcThread != null) 
		{
			if (calcThread.isAlive()) 
			{
		        stopRequested = true;
				try 
				{
					// join blocks the UI thread until the worker notices stopRequested and
					// returns.
					calcThread.join();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					return;
				}
			}
		}
		
		// If precision was specified, validate it
		try
		{
			precision = Integer.parseInt(precisionInput.getText().toString());
			digits = precision;
			// Values below 9 are rejected; the nth-digit path computes the 9 digits that end at
			// the given position.
			if (precision < 9) throw new Exception();
		}
		catch (Exception e2)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("Invalid Precision");
			alertDialog.setMessage("Please enter the desired precision (number of digits), must be 9 or more");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new NoOpClickListener());
			alertDialog.show();
			return;
		}

		// The flags are reset only after the old thread has ended, so that thread still sees the
		// stop request.
		stopRequested = false;
		paused = false;
		if (useBellard) limit = 400000;
		// The Start button with AGM selected starts at once, whatever the precision. Otherwise a
		// run starts directly only up to the limit: for example, Machin with 250000 digits, or nth
		// digit at position 500000, goes to the warning instead.
		if (!useBellard && useAgm || precision <= limit) 
		{
			calcThread = new Thread(this);
        	calcThread.start();
		}
		else // Warn that method will be slow
		{
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
	        alertDialog.setTitle("Calculation Time Warning");
	        String agmHint = "";
	        if (!useAgm) agmHint = "select AGM+FFT in settings and ";
	        alertDialog.setMessage("This might take a long time to run, do you want to continue?\n(You may want to reduce the number of digits below " + limit + ", " + agmHint + "use Start button for millions of digits)");
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new OkButtonStartListener());
	        // A null listener still lets Cancel close the dialog, and nothing is started.
	        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
	        alertDialog.show();
		}

	}
	
	// OnClickListener for OK button
	private final class OkButtonStartListener implements DialogInterface.OnClickListener
	{
		public final void onClick(DialogInterface dialog, int which) 
		{
	        calcThread = new Thread(MainActivity.this);
	        calcThread.start();
		}
	};
	
	/**
	 * Replaces the editor content with rendered HTML and moves the cursor to the end, which
	 * scrolls to the newest text. The worker posts it because views must be changed on the UI
	 * thread.
	 */
	public final class SetHtmlTextRunnable implements Runnable 
	{
		public final String s;

		public final void run() 
		{
			editor.setText(Html.fromHtml(s));
			editor.setSelection(editor.length());
		}
		
		public SetHtmlTextRunnable(String s1) 
		{
			this.s = s1;
		}				
	}
	
	public final class AppendHtmlRunnable implements Runnable 
	{
		public final String s;

		public final void run() 
		{
			editor.append(Html.fromHtml(s));
			editor.setSelection(editor.length());
		}
		
		public AppendHtmlRunnable(String s1) 
		{
			this.s = s1;
		}				
	}
	
	/**
	 * Plain-text replacement; unlike the other text runnables, it leaves the cursor where it is.
	 */
	public final class SetTextRunnable implements Runnable 
	{
		public final String s;

		public final void run() 
		{
			editor.setText(s);
		}
		
		public SetTextRunnable(String s1) 
		{
			this.s = s1;
		}				
	}
	
	public final class AppendTextRunnable implements Runnable 
	{
		public final String s;

		public final void run() 
		{
			editor.append(s);
			editor.setSelection(editor.length());
		}
		
		public AppendTextRunnable(String s1) 
		{
			this.s = s1;
		}				
	}
	
	/**
	 * Both helpers can be called from any thread; the text is applied later on the UI thread, in
	 * the order it was posted.
	 */
	public void postAppend(String s1)
	{
		editor.post(new AppendTextRunnable(s1));
	}
	
	public void postAppendHtml(String s1)
	{
		editor.post(new AppendHtmlRunnable(s1));
	}
	
    /**
     * Worker body, run on calcThread. It picks one of three methods from useBellard and useAgm,
     * plays the completion sound unless the run was stopped, and then hides the progress bar and
     * releases the wake lock.
     */
    @Override
    public void run() 
    {
    	final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	final PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RealPi:wakelocktag");
    	// setting read once so acquire and release always match
    	final boolean holdWakelock = useWakelock;
    	boolean quitThread = false;
    	int status;
    	int ordersPerUpdate = 10;
    	
    	editor.post(new Runnable() 
  		{ public void run() { progressBar.setVisibility(View.VISIBLE);}});

    	if (holdWakelock) wl.acquire();
    	if (useBellard) // calculate 9 digits ending at the requested position
    	{
    		// Chooses the method by position: digits 100 sends 91 to the Gourdon routine, while
    		// digits 30 sends 22 to the Bellard routine. The two native calls take arguments with
    		// different offsets.
    		if (digits - 9 >= 50) // Gourdon's algorithm for positions of 50 or more
    		{
    			postAppend("\nCalculating 9 digits of Pi up to digit " + digits + " without calculating preceding digits using Gourdon's formula...\n");
        		status = nth_digit_pi_g(digits - 9);
    		}
    		else // Bellard's algorithm
    		{
    			postAppend("\nCalculating 9 digits of Pi up to digit " + digits + " using Bellard's formula...\n");
        		long start_time = SystemClock.uptimeMillis();
        		status = nth_digit_pi(digits - 8);
        		long currentTime = SystemClock.uptimeMillis();
        		// The elapsed time is printed only when the run was not stopped.
        		if (!getQuitThread())
        		{
    	    		long elapsedTime = currentTime - start_time;
    	    		postAppend(String.format("[%.2f sec elapsed time]\n", elapsedTime / 1000.0));
        		}
    		}
    	}
    	// Use C algorithm for AGM method
    	else if (useAgm)
    	{
    		editor.post(new SetTextRunnable("\nCalculating " + digits + " digits of Pi using AGM and FFT:\n"));
    		status = pi_css5(digits);
    		// Statuses 0 and 2 produce no error message.
    		if (status != 0 && status != 2) postAppend("\nError, status = " + status);
    	}
    	// Use Machin's formula
    	else
    	{
    		long start_time = SystemClock.uptimeMillis();
    		
    // initialize Machin's formula values
		order = BigDecimal.ONE;
		// Every division keeps digits + 8 decimal places. The 8 extra guard digits absorb rounding
		// error and are cut off before a result is shown as final or stored.
		term1 = SIXTEEN.divide(FIVE, digits + 8, RoundingMode.HALF_UP);
		term2 = FOUR.divide(TWO_HUNDRED_THIRTY_NINE, digits + 8, RoundingMode.HALF_UP);
		piSum = term1.subtract(term2);
		// Each pass of the outer loop is one display batch; termIndex counts the terms already
		// added and sets the sign of the next one.
		for (termIndex = 1;;)
		{
			StringBuilder sb = new StringBuilder();
	        StringBuilder builderMain = new StringBuilder();
	        builderMain.append("<br>" + "Calculating " + digits + " digits of Pi using Machin's formula:<br>");
	    	if (termIndex == 1) 
	    	{
	    		editor.post(new SetHtmlTextRunnable(builderMain.toString()));
	    	}
	    	builderMain.append("<font color=\"#0000A0\">");
			int intCounter = 0;
			// Do specified number of iterations
			while (intCounter < ordersPerUpdate && (termIndex + intCounter) < ((digits + 8) * FOUR.intValue()) / FIVE.intValue()) 
			{
				order = order.add(TWO);
				term1 = term1.divide(TWENTY_FIVE, digits + 8, RoundingMode.HALF_UP);
				term2 = term2.divide(FIFTY_SEVEN_THOUSAND_ONE_HUNDRED_TWENTY_ONE, digits + 8, RoundingMode.HALF_UP);
		            
				BigDecimal currentOrderTerm = term1.subtract(term2).divide(order, digits + 8, RoundingMode.HALF_UP);
	            // Odd term indices subtract and even ones add, following the alternating
	            // arctangent series; the initial piSum is term 0.
	            if ((termIndex + intCounter) % 2 == 0) piSum = piSum.add(currentOrderTerm);
	            else piSum = piSum.subtract(currentOrderTerm);
	            intCounter++;
	            
	            // The flags are checked after each term, so a stop or a pause takes effect within
	            // the time of one term.
	            if (getQuitThread())
	            {
	            	quitThread = true;
	            	break;
	            }
			}
			// stopped: nothing more is shown or saved
			if (quitThread) break;
	        termIndex += intCounter;

			try 
			{
				// A full batch means the run goes on, so the partial sum is cut down to the digits
				// already settled. A short batch is the last one and shows the full result.
				if (intCounter == ordersPerUpdate)
				{
					// show only the digits that are already reliable
					int precision = order.intValue() * 5 / 8 - 1;
					BigDecimal rounded = piSum.round(new MathContext(precision, RoundingMode.DOWN));
					sb.append(builderMain);
					sb.append(rounded);
				}
				else
				{
					sb.append(builderMain);
					sb.append(piSum);
					// drop the 8 guard digits
					sb.delete(sb.length()-8, sb.length());
				}
				sb.append("</font>");
				sb.append("<br>");
			} 
			catch(Exception e) 
			{
				Log.e(getClass().getSimpleName(), "String building exception", e);
			}
			// The progress label is added only to intermediate updates.
			if (!stopRequested && intCounter == ordersPerUpdate) 
			{
				int precision = order.intValue() * 5 / 8; // order / (8/5)
				sb.append("[Order=" + order.intValue() + ", " + "~" + precision + " digits of " + digits + "]" + " ");
			}

        	// wait for handler message queue to be idle
			if (!skipIdleWait)
	        {
				// getHandler can return null when the view is detached, and then the wait is
				// skipped.
				Handler h = editor.getHandler();
				try 
				{
					// The worker spins until the UI queue drains, so posted text updates do not
					// pile up. After 5000 ms of waiting it sets skipIdleWait, and every later
					// update is posted without waiting.
					for (int i = 0; h != null && !h.getLooper().getQueue().isIdle(); )
					{
						SystemClock.sleep(1);
						if (++i > 5000) {skipIdleWait = true; break;}
					}
				}
				catch (Exception ignore){}
	        }

			// Show current approximation
			editor.post(new SetHtmlTextRunnable(sb.toString()));

			// A short batch means the term limit was reached. If stopRequested was set after the
			// last check, getQuitThread below reports the stop and nothing is stored.
			if (stopRequested || intCounter != ordersPerUpdate) 
			{
				if (!getQuitThread())
				{
					postAppend("***DONE*** (" + digits + " digits)\n");
					final long elapsedTime = SystemClock.uptimeMillis() - start_time;
					postAppend(String.format("[%.2f sec elapsed time]\n", elapsedTime / 1000.0));
					// Stores the result for the search dialog only when it is longer than what is
					// already stored, again without the 8 guard digits.
					if (digits > get_digits())
					{
			    		builderMain = new StringBuilder();
						builderMain.append(piSum);
						builderMain.delete(builderMain.length()-8, builderMain.length());
						set_digits(builderMain.toString());
					}
				}
				break;
			}
			
	        // Pace the display updates by requested and reached precision
	        int precision = order.intValue() * 5 / 8;
	        if (digits <= 1000) {ordersPerUpdate = 10; SystemClock.sleep(1);}
	        else if (precision < 1000 && digits <= 50000) {ordersPerUpdate = 16; SystemClock.sleep(1);}
	        else 
	        {
	            if (digits <= 10000) ordersPerUpdate = 100;
	            else if (digits <= 20000) ordersPerUpdate = 200;
	            else if (precision < (digits / 4)) ordersPerUpdate = 440;
	            else if (precision < ((digits * 2) / 3)) ordersPerUpdate = 1220;
	            else ordersPerUpdate = 3000;
	        }			
		}
    	}

		// The player field is shared with onPause on the UI thread, and the melody depends on
		// which method ran.
		if (playSound && !getQuitThread())
		{
			// Release previous player (if any)
			if (player != null)
			{
				player.release();
			}
			// Create mp3 player
			player = MediaPlayer.create(MainActivity.this, useBellard?R.raw.melhigh1:R.raw.mel1);
			// Play song
			if (player != null) 
			{
				// Keeps the CPU awake for playback only when the run itself held the wake lock.
				if (holdWakelock) player.setWakeMode(MainActivity.this, PowerManager.PARTIAL_WAKE_LOCK);
				player.start();
			}
		}

		if (getQuitThread()) postAppend("***STOPPED***\n");
		
		editor.post(new Runnable() 
  		{ public void run() { progressBar.setVisibility(View.INVISIBLE);}});
		if (holdWakelock) wl.release();
    }
    
    /**
     * Called by the worker at check points. While paused and not stopped, it blocks and polls
     * every 500 ms, hides the progress bar, and prints pause and resume markers. It returns
     * whether a stop was requested, and a stop also ends a pause.
     */
    public boolean getQuitThread()
    {
    	if (paused && !stopRequested)
    	{
    		postAppend("***PAUSED***\n");
    		editor.post(new Runnable() 
      		{ public void run() { progressBar.setVisibility(View.INVISIBLE);}});
			while (paused && !stopRequested) SystemClock.sleep(500);
			editor.post(new Runnable() 
      		{ public void run() { progressBar.setVisibility(View.VISIBLE);}});
			if (!stopRequested) postAppend("***RESUMING***\n");
    	}
    	return stopRequested;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Only the item for the selected formula is checked here; the wake lock and sound items
		// mirror the loaded preferences.
		MenuItem item = menu.findItem(useAgm ? R.id.menu_formula_AGM : R.id.menu_formula_Machin);
		item.setChecked(true);
		menu.findItem(R.id.menu_wakelock).setChecked(useWakelock);
		menu.findItem(R.id.menu_sound).setChecked(playSound);		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		// Recomputed each time the menu opens, so Stop and Pause are enabled only while the worker
		// is alive, and Search only when digits are stored.
		boolean running = (calcThread != null && calcThread.isAlive());
		MenuItem item = menu.findItem(R.id.menu_pauseres); 
		item.setTitle(paused && running ? R.string.resume : R.string.pause);
		menu.findItem(R.id.menu_stop).setEnabled(running);
		menu.findItem(R.id.menu_pauseres).setEnabled(running);
		menu.findItem(R.id.menu_search).setEnabled(get_digits() > 0);
		menu.findItem(R.id.menu_clear).setEnabled(editor.getText().length() > 0);
		editor.requestFocus();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		switch (id) 
		{
			case R.id.menu_clear:
				editor.setText("");
				return true;
			case R.id.menu_stop:
				stopRequested = true;
				return true;
			case R.id.menu_pauseres:
				// The worker reads this flag only inside getQuitThread, so a pause takes effect at
				// its next check.
				paused = !paused;
				return true;
			case R.id.menu_wakelock:
				// Menu checkboxes do not toggle themselves, so the new value is the inverse of the
				// current check and is written back to the item.
				useWakelock = !(item.isChecked());
				item.setChecked(useWakelock);
				saveSettings();
				return true;
			case R.id.menu_sound:
				playSound = !(item.isChecked());
				item.setChecked(playSound);
				saveSettings();
				return true;
			case R.id.menu_search:
				showDialog(0);		        
				return true;
			case R.id.menu_exit:
				// Ends the whole process, including any running calculation thread.
				System.exit(0);
				return true;
			case R.id.menu_formula_AGM:
				item.setChecked(true);
				useAgm = true;
				saveSettings();
				return true;
			case R.id.menu_formula_Machin:
				item.setChecked(true);
				useAgm = false;
				saveSettings();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Writes all three settings together with commit, which writes synchronously. The local
	 * variable editor hides the field of the same name inside this method.
	 */
	public void saveSettings()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("do_AGM", useAgm);
		editor.putBoolean("do_wakelock", useWakelock);
		editor.putBoolean("do_sound", playSound);
		editor.commit();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Asks the static worker to stop; onCreate checks this flag, so a new instance does not
		// show the progress bar for a run that is ending.
		stopRequested = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
			// Back sends the task to the background instead of finishing the activity, so a
			// calculation keeps running.
			case KeyEvent.KEYCODE_BACK:
		        moveTaskToBack(true);
				return true;
			// The volume keys adjust the music stream, which is the one MediaPlayer uses by
			// default.
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Loads the native library once, when the class is initialised, before any native method can
	 * be called.
	 */
	static 
	{
		System.loadLibrary("nth_digit_pi");
	}

}
