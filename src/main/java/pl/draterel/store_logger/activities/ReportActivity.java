/*
 * Shows the summary of one stored logger report over a time window and exports the same figures as
 * a PDF, a semicolon-separated CSV file or a printed receipt. onCreate reads the report row named
 * in the intent, then LoadReportTask loads gap-filled sample lists into the shared arrays on a
 * background thread and fills the details layout on the UI thread. The on-screen summary, the PDF
 * and CSV builders and the receipt all read those arrays and re-query the database for minimum,
 * maximum and average values, and both file builders call buildRowMap to merge the samples into
 * one row per timestamp. The share and e-mail tasks build both files off the UI thread and hand
 * their content URIs to other apps, while the Bluetooth printer path runs through initPrinter,
 * messageHandler and closeConnection.
 */
package pl.draterel.store_logger.activities;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.model.LBTrack;

import unnamed.BleDeviceInfo;
import unnamed.BluetoothScanner;
import unnamed.ChannelInput;
import unnamed.ChannelOutput;
import unnamed.ChoiceDialogFragment;
import unnamed.ChoiceListener;
import unnamed.CsvClickListener;
import unnamed.DataSeries;
import unnamed.DelayedRunnable;
import unnamed.DeviceCallback;
import unnamed.DeviceDialog;
import unnamed.DeviceSelectListener;
import unnamed.DeviceUtils;
import unnamed.ErrorRunnable;
import unnamed.PdfClickListener;
import unnamed.PdfDocument;
import unnamed.PrintClickListener;
import unnamed.PrinterConnection;
import unnamed.PrinterDriver;
import unnamed.PrinterStreams;
import unnamed.ProtocolInput;
import unnamed.ReportPrinter;
import unnamed.Sample;
import unnamed.ShowLogRunnable;
import unnamed.StoreDatabase;
import unnamed.StreamListener;

/**
 * Every block in this class loops over 4 temperature and 2 door channels when is533Device is set
 * and over 1 of each otherwise, and sample values are divided by 10 before display, so a stored
 * 234 is shown as 23.4.
 */
public class ReportActivity extends AppCompatActivity
{
	/**
	 * Runs once after onCreate has found the report: onPreExecute hides the content and shows
	 * loadingDialog, doInBackground fills the sample arrays, and onPostExecute builds the summary
	 * rows and fades the content in.
	 */
	public class LoadReportTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			// Without a report name nothing is loaded, and the sample slots keep their initial
			// null values.
			if (reportName != null)
			{
				StoreDatabase db = database;
				// The LIKE query with a list of device model names finds every series stored under
				// this report name, one per input; legacyDevice swaps in a single older model
				// list.
				String[] members = new String[]{"LB-523", "LB-533"};
				if (legacyDevice) members = new String[]{"LB-518"};
				// TextUtils.concat joins the SQL text with the IN list built by toSqlList;
				// ordering by id fixes the order in which the series are visited below.
				String sql = TextUtils.concat("SELECT report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4,alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, deviceTypeName  FROM report WHERE name LIKE ? AND deviceTypeName IN ", db.toSqlList(members), " ORDER BY id").toString();
				Cursor cursor1 = db.getReadableDatabase().rawQuery(sql, new String[]{reportName});
				ArrayList<DataSeries> reports = db.readReports(cursor1);
				cursor1.close();
				if (reports.size() > 0)
				{
					// Each series is routed by its input type into the arrays that onPostExecute,
					// buildRowMap and the alarm-time methods read later.
					for (DataSeries r : reports)
					{
						if (r.inputType == DataSeries.TEMPERATURE)
						{
							// Temperature series go into the slot numbered by their input; if
							// loading fails the slot gets an empty list instead, so later size()
							// calls find a list rather than null.
							try {
								temperatureSamples[r.input] = database.loadSamplesWithGaps(r.deviceId, 1, r.input, startTimestamp, endTimestamp);
							} catch (Exception e)
							{
								temperatureSamples[r.input] = new ArrayList<Sample>();
							}
						}

						// Humidity has a single channel, always loaded with input 0, and also sets
						// hasHumidity, which turns on the humidity rows in every output.
						if (r.inputType == DataSeries.HUMIDITY)
						{
							hasHumidity = true;
							humiditySamples = database.loadSamplesWithGaps(r.deviceId, 3, 0, startTimestamp, endTimestamp);
						}

						if (r.inputType == DataSeries.DOOR)
						{
							hasDoor = true;
							try {
								// Door inputs are rebased to a zero-based slot: 4 is subtracted on
								// the four-channel device and 1 otherwise, so door input 5 there
								// lands in probeSamples[1], and a failed load again leaves an
								// empty list.
								probeSamples[r.input - (is533Device ? 4 : 1)] = database.loadSamplesWithGaps(r.deviceId, 10, r.input - (is533Device ? 4 : 1), startTimestamp, endTimestamp);
							} catch (Exception e)
							{
								probeSamples[r.input - (is533Device ? 4 : 1)] = new ArrayList<Sample>();
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			int i = 0;

			// Timestamps are seconds, hence the multiplication by 1000 before building a Date.
			SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

			// Rows are added in a fixed order: identification, period, one block per temperature
			// channel, then humidity and doors; the last row of each block is created with lastRow
			// true to close the group.
			detailsLayout.addView(createInfoRow(getString(R.string.report_units), track.userCarId + "", false));
			detailsLayout.addView(createInfoRow(getString(R.string.report_serial), track.userTrackId + "", false));

			detailsLayout.addView(createInfoRow(getString(R.string.report_device), report.deviceId + "", false));
			detailsLayout.addView(createInfoRow(getString(R.string.report_type), resolveReportName(report.deviceTypeName, reportName), false));

			detailsLayout.addView(createInfoRow(getString(R.string.report_from), hourFormat.format(new Date(startTimestamp * 1000L)), false));
			detailsLayout.addView(createInfoRow(getString(R.string.report_to), hourFormat.format(new Date(endTimestamp * 1000L)), true));

		    // For each temperature channel the database minimum decides the case: Float.MAX_VALUE
		    // is taken as no data and only that one row is shown.
		    for (i = 0; i < (is533Device ? 4 : 1); i++)
			{
				detailsLayout.addView(createInfoRow("T"+(i+1), "", false));

				float lowestTemperature = database.minValueAlt(report.deviceId, 1, i, startTimestamp, endTimestamp);

				if (lowestTemperature == Float.MAX_VALUE)
				{
					detailsLayout.addView(createInfoRow(getString(R.string.report_no_data), "", true));
				}
				else
				{
					detailsLayout.addView(createInfoRow(getString(R.string.report_low), String.format(Locale.getDefault(), "%.1f\u00B0C", report.alarmTemperatureLow[i]), false));
					detailsLayout.addView(createInfoRow(getString(R.string.report_high), String.format(Locale.getDefault(), "%.1f\u00B0C", report.alarmTemperatureHigh[i]), false));
					// Time outside the limits is computed from the in-memory samples by
					// getTemperatureAlarmTime, while the lowest, highest and linear average values
					// are queried from the database for the same window.
					detailsLayout.addView(createInfoRow(getString(R.string.report_outside_time), DeviceUtils.formatDuration(getTemperatureAlarmTime(i)), false));
					detailsLayout.addView(createInfoRow(getString(R.string.report_lowest), (lowestTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", lowestTemperature)), false));

					float highestTemperature = database.maxValueAlt(report.deviceId, 1, i, startTimestamp, endTimestamp);
					detailsLayout.addView(createInfoRow(getString(R.string.report_highest), (highestTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", highestTemperature)), false));

					float averageLinearTemperature = database.averageSample(report.deviceId, 1, i, startTimestamp, endTimestamp);
					if (lowestTemperature == Float.MAX_VALUE) averageLinearTemperature = Float.MAX_VALUE;
					detailsLayout.addView(createInfoRow(getString(R.string.report_linear_avg), (averageLinearTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", averageLinearTemperature)), false));

					// The last row of a channel is the mean kinetic temperature from
					// computeAverageTemperature, not a plain mean.
					double averageTemperature = computeAverageTemperature(i);
					if (lowestTemperature == Float.MAX_VALUE) averageTemperature = Float.MAX_VALUE;
					detailsLayout.addView(createInfoRow(getString(R.string.report_average), (averageTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", averageTemperature)), true));
				}
			}

			// Humidity has no separate no-data branch: each statistic shows no data on its own
			// when its query returns Float.MAX_VALUE.
			if (hasHumidity)
			{
				detailsLayout.addView(createInfoRow(getString(R.string.report_low_rh), String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityLow), false));
				detailsLayout.addView(createInfoRow(getString(R.string.report_high_rh), String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityHigh), false));
				detailsLayout.addView(createInfoRow(getString(R.string.report_time_outside_rh), DeviceUtils.formatDuration(getHumidityAlarmTime()), false));

				float highestHumidity = database.maxValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
				detailsLayout.addView(createInfoRow(getString(R.string.report_highest_rh), (highestHumidity == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", highestHumidity)), false));

				float lowestHumidity = database.minValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
				detailsLayout.addView(createInfoRow(getString(R.string.report_lowest_rh), (lowestHumidity == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", lowestHumidity)), false));

				float averageHumidity = database.averageValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
				// The average is forced to the sentinel whenever the maximum reports no data, so
				// the two rows always agree.
				if (highestHumidity == Float.MAX_VALUE) averageHumidity = Float.MAX_VALUE;
				detailsLayout.addView(createInfoRow(getString(R.string.report_average_rh), (averageHumidity == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", averageHumidity)), true));
			}

			if (hasDoor)
			{
				for (i = 0; i < (is533Device ? 2 : 1); i++)
				{
					detailsLayout.addView(createInfoRow("D"+(i+1), "", false));

					// Door data is checked in the device's door table for the channel. If it is
					// missing, only the "no data" row is shown.
					if (database.countSamples(report.deviceId + "", i, 10) == 0)
					{
						detailsLayout.addView(createInfoRow(getString(R.string.report_no_data), "", true));
					}
					else
					{
						// The opening count comes from the report row's alarmDoor field cast to
						// int, and the open time from sumValue over the window, formatted as a
						// duration.
						detailsLayout.addView(createInfoRow(getString(R.string.report_doors_opened), String.format(Locale.getDefault(), "%d%s", (int)report.alarmDoor[i], getString(R.string.report_times)), false));
						detailsLayout.addView(createInfoRow(getString(R.string.report_doors_open_time), DeviceUtils.formatDuration(database.sumValue(report.deviceId, 10, i, startTimestamp, endTimestamp)), true));
					}
				}
			}

			// Fades the content from the alpha 0 set in onPreExecute to fully visible over 500 ms.
			ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(contentLayout, "alpha", new float[] { 0f, 1f });
			fadeInAnimator.setDuration(500);
			fadeInAnimator.start();

			// onPreExecute needs the dialog that onCreate creates; it is released here once all
			// rows are in place.
			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Content stays invisible while loading so the fade-in starts from nothing.
			contentLayout.setAlpha(0.0f);

			loadingDialog.setMessage(getString(R.string.label_loading));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	/**
	 * Builds the PDF and CSV in the background and then offers only installed mail clients, each
	 * through an explicit ACTION_SEND_MULTIPLE intent carrying both files and the report subject.
	 */
	public class SendEmailTask extends AsyncTask<String, Integer, String>
	{
		public ProgressDialog progressDialog = new ProgressDialog(ReportActivity.this);
		public File pdfFile, csvFile;

		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				// A fixed 500 ms pause before the work; an interrupt only prints the trace and the
				// files are still built.
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}

			// Each builder returns null on failure after posting an ErrorRunnable, so one file may
			// be present without the other.
			pdfFile = buildPdfReport(ReportActivity.this);
			csvFile = buildCsvReport(ReportActivity.this);

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();

			// When both builds failed nothing is offered; the progress dialog has already been
			// dismissed.
			if (csvFile != null || pdfFile != null)
			{
				ArrayList<Uri> files = new ArrayList<Uri>();

				// Files under getFilesDir are exposed as FileProvider content URIs under a fixed
				// authority; getUriForFile throws if no matching provider is declared for the app.
				if (csvFile != null) files.add(FileProvider.getUriForFile(getApplicationContext(), "pl.draterel.trans_logger_b.provider", csvFile));
				if (pdfFile != null) files.add(FileProvider.getUriForFile(getApplicationContext(), "pl.draterel.trans_logger_b.provider", pdfFile));

				final PackageManager packageManager = getPackageManager();

				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("message/rfc822");
				// Resolving a generic message/rfc822 multi-send lists every app that accepts it;
				// the loop keeps only packages whose lowercased name contains one of the listed
				// mail-related substrings.
				List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

				final ArrayList<Intent> emailIntents = new ArrayList<>();
				ArrayList<String> clientNames = new ArrayList<String>();
				ArrayList<Drawable> clientIcons = new ArrayList<Drawable>();

				for (int i = 0; i < resolveInfoList.size(); i++)
				{
					ResolveInfo resolveInfo = resolveInfoList.get(i);
					String packageName = resolveInfo.activityInfo.packageName.toLowerCase();
					String name = resolveInfo.activityInfo.packageName;

					if (packageName.contains("android.gm") || packageName.contains("email") || packageName.contains("inbox") || packageName.contains("outlook") || packageName.contains("fsck.k9") || packageName.contains("yahoo.mobile") || packageName.contains("mail"))
					{
						// An explicit component intent per client lets ChoiceListener start the
						// chosen app directly with the subject and both attachments.
						Intent emailIntent = new Intent();
						emailIntent.setComponent(new ComponentName(name, resolveInfo.activityInfo.name));
						emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_report));
						emailIntent.setType("message/rfc822");
						emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
						emailIntents.add(emailIntent);
						clientNames.add((String) resolveInfo.loadLabel(packageManager));
						clientIcons.add(resolveInfo.loadIcon(packageManager));
					}
				}

				// labels and icons are filled in the same order as emailIntents, so the index
				// picked in the dialog selects the matching intent.
				String[] labels = new String[clientNames.size()];
				Drawable[] icons = new Drawable[clientNames.size()];

				for (int i = 0; i < emailIntents.size(); i++)
				{
					labels[i] = clientNames.get(i);
					icons[i] = clientIcons.get(i);
				}

				// If no client matched, the dialog still opens, with empty label and icon arrays.
				ChoiceDialogFragment fragment = new ChoiceDialogFragment(new ChoiceListener(this, emailIntents), getString(R.string.report_open_client), getString(R.string.label_cancel), labels, icons);
				fragment.show(getFragmentManager(), "ChoiceDialog");
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog.setMessage(getString(R.string.label_please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public class ShareReportTask extends AsyncTask<String, Integer, String>
	{
		public ProgressDialog progressDialog = new ProgressDialog(ReportActivity.this);
		public File csvFile, pdfFile;
	
		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}

			pdfFile = buildPdfReport(ReportActivity.this);
			csvFile = buildCsvReport(ReportActivity.this);

			return null;
		}
	
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();

			ArrayList<Uri> files = new ArrayList<Uri>();

			if (csvFile != null) files.add(FileProvider.getUriForFile(getApplicationContext(), "pl.draterel.trans_logger_b.provider", csvFile));
			if (pdfFile != null) files.add(FileProvider.getUriForFile(getApplicationContext(), "pl.draterel.trans_logger_b.provider", pdfFile));

			Intent intentShareFile = new Intent();
			intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
			intentShareFile.setType("*/*");
			intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

			// createChooser wraps the intent so the user picks the target app on every share.
			startActivity(Intent.createChooser(intentShareFile, getString(R.string.report_share)));
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			progressDialog.setMessage(getString(R.string.label_please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Callback shape for sending a report to the printer: it receives the progress dialog and the
	 * open printer streams and may fail with IOException.
	 */
	public interface ReportMarker
	{
		void print(ProgressDialog dialog, PrinterStreams printer) throws IOException;
	}

	public static final int DEFAULT_INDEX = 0;

	/**
	 * Report identity and window, read from the launching intent in onCreate; timestamps are Unix
	 * seconds and default to 0 when the extra is missing.
	 */
	public LBTrack track;
	public DataSeries report;
	public String reportName;
	public int startTimestamp, endTimestamp, deviceId;
	/**
	 * legacyDevice comes from the saved module type and picks the model list in LoadReportTask;
	 * is533Device is derived from the report's device-type name and sets every channel count.
	 */
	public boolean legacyDevice, is533Device;

	public LinearLayout contentLayout, detailsLayout;

	public ProgressDialog loadingDialog;

	public StoreDatabase database;

	/**
	 * Printer connection state, built by initPrinter and torn down by closeStreams; streams is the
	 * pair that messageHandler passes to ReportPrinter.
	 */
	public PrinterConnection printer;
	public PrinterStreams streams;
	public PrinterConnection.ProtocolChannel printerChannel;

	/**
	 * Created with the activity on the main thread, so ErrorRunnable posts from the background
	 * report builders run there.
	 */
	public Handler handler = new Handler();

	public ProgressDialog progressDialog;
	public BluetoothSocket bluetoothSocket;
	public String deviceName, selectedAddress;

	/**
	 * Sample lists per channel, filled by LoadReportTask: four temperature slots indexed by input,
	 * two door slots and one humidity list; slots without a matching series stay null.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Sample>[] temperatureSamples = new ArrayList[4];
	public ArrayList<Sample>[] probeSamples = new ArrayList[2];
	public ArrayList<Sample> humiditySamples;

	public boolean hasHumidity = false, hasDoor = false;
	public RelativeLayout rootLayout;

	/**
	 * Built by buildRowMap: one String row per timestamp, plus the same timestamps in ascending
	 * order for table output.
	 */
	public HashMap<Integer, String[]> rowValues;
	public ArrayList<Integer> sortedTimestamps;

	public PrinterDriver printerDriver = null;

	/**
	 * printing is set once a print has started and cleared by messages 5 and 6; notifyOnError
	 * makes message 6 also show an error snackbar.
	 */
	public boolean printing = false, notifyOnError = false;

	/**
	 * Runs on the main thread and reacts to message codes: what 1 with arg1 3 closes the progress
	 * dialog and prints through ReportPrinter, 5 clears printing, and 6 closes the dialog, clears
	 * printing, optionally shows the snackbar and schedules DelayedRunnable after 500 ms. A print
	 * IOException is turned into message 6 on this same handler.
	 */
	public Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
				{
					if (msg.arg1 == 3)
					{
						if (progressDialog != null) progressDialog.dismiss();
					
						printing = true;
						try
						{
							new ReportPrinter(ReportActivity.this).print(progressDialog, streams);
						}
						catch (IOException e)
						{
							sendEmptyMessage(6);
						}
					}
					break;
				}
				case 5:
				{
					printing = false;
					break;
				}
				case 6:
				{
					if (progressDialog != null) progressDialog.dismiss();
					printing = false;
				
					if (notifyOnError == true)
					{
						DeviceUtils.showSnackbar(ReportActivity.this.getApplicationContext(), rootLayout, R.string.snackbar_error);
					}

					messageHandler.postDelayed(new DelayedRunnable(this), 500);
					break;
				}
			}
		}
	};

	/**
	 * Only when the device name is the single legacy model string is a report name with an
	 * underscore cut at its last underscore, so "A_B_2" becomes "A_B"; every other combination
	 * returns the name unchanged.
	 */
	public final String resolveReportName(String deviceName, String reportName)
	{
		if (TextUtils.equals("LB-518", deviceName) && reportName.contains("_"))
		{
			return reportName.substring(0, reportName.lastIndexOf("_"));
		}
		else
		{
			return reportName;
		}
	}

	/**
	 * Inflates one label/value row; the bottom frame is shown only when lastRow is true, which
	 * visually closes each group of rows.
	 */
	public final View createInfoRow(String label, String text, boolean lastRow)
	{
		View view = View.inflate(this, R.layout.item_report_details, null);

		TextView labelView = (TextView) view.findViewById(R.id.label);
		TextView valueView = (TextView) view.findViewById(R.id.value);

		labelView.setText(label);
		valueView.setText(text);

		FrameLayout bottom = (FrameLayout) view.findViewById(R.id.bottom);
		bottom.setVisibility((lastRow ? View.VISIBLE : View.GONE));

		return view;
	}

	/**
	 * Wraps the two raw streams in a PrinterConnection and sets streams to the pair that
	 * ReportPrinter writes through, choosing the route by the connection's protocolMode flag. It
	 * must run before a print message arrives, since messageHandler passes streams as it stands.
	 */
	public void initPrinter(InputStream forProtocol, OutputStream forPrinter)
	{
		Log.d("PrinterDPP-250", "Initialize printer...");

		printer = new PrinterConnection(forProtocol, forPrinter);

		if (printer.protocolMode)
		{
			Log.d("PrinterDPP-250", "Protocol mode is enabled");

			printer.responseListener = new PrinterConnection.ResponseListener()
			{
			};

			if (!printer.protocolMode) throw new IllegalAccessError("Protocol mode is not supported");

			// In protocol mode traffic goes through logical channel 1 of the connection, with
			// ChannelInput and ChannelOutput adapting it to plain streams.
			printerChannel = printer.new ProtocolChannel(1, null);
			InputStream cin = new ChannelInput(printerChannel);
			OutputStream cout = new ChannelOutput(printerChannel);
			streams = new PrinterStreams(cin, cout);
		}
		else
		{
			Log.d("PrinterDPP-250", "Protocol mode is disabled");

			// Without protocol mode the connection's own protocolInput and raw output are used,
			// each created or defaulted only if not already set.
			if (printer.protocolInput == null) printer.protocolInput = new ProtocolInput(printer);
			InputStream pin = printer.protocolInput;

			if (printer.rawOutput == null) printer.rawOutput = printer.outputStream;
			OutputStream pout = printer.rawOutput;

			streams = new PrinterStreams(pin, pout);
		}

		// The same StreamListener is attached whichever route was taken.
		streams.listener = new StreamListener(this);
	}

	/**
	 * Closes the printer streams first, then takes the Bluetooth socket out of the field under the
	 * lock so only one caller gets to close it; a failing close only prints its stack trace.
	 */
	public final void closeConnection()
	{
		synchronized (this)
		{
			closeStreams();

			BluetoothSocket tmp = null;

			synchronized (this)
			{
				tmp = bluetoothSocket;
				bluetoothSocket = null;
			}

			if (tmp != null)
			{
				Log.d("PrinterDPP-250", "Close Bluetooth socket");

				try
				{
					tmp.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the stream pair and then the connection's own streams, each under that object's lock.
	 * Every object first gets an IOException recorded, and each close failure is ignored so the
	 * remaining streams are still closed; a null streams or printer skips that part.
	 */
	public final synchronized void closeStreams()
	{
		if (this.streams != null)
		{
			PrinterStreams s = this.streams;

			synchronized (s)
			{
				s.pendingError = new IOException("The object is closed");

				try
				{
					if (s.input != null)
					{
						s.input.close();
					}
				}
				catch (IOException e)
				{
				}

				try
				{
					if (s.output != null)
					{
						s.output.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}

		if (this.printer != null)
		{
			PrinterConnection p = this.printer;

			synchronized(p)
			{
				p.closeException = new IOException("The object is closed");

				try
				{
					p.inputStream.close();
				}
				catch (IOException e)
				{

				}

				try
				{
					p.outputStream.close();
				}
				catch (IOException e)
				{

				}
			}
		}
	}

	/**
	 * Logs a warning and shows the text through ShowLogRunnable on the UI thread, so it may be
	 * called from any thread.
	 */
	public final void logError(final String text)
	{
		Log.w("PrinterDPP-250", text);

		runOnUiThread(new ShowLogRunnable(this, text));
	}

	/**
	 * Sums the seconds a channel spent at or below the low limit and at or above the high limit,
	 * tracking both intervals independently and adding them; samples are tenths of a degree.
	 * Example with low limit 2.0: samples (0 s, 15), (60 s, 25), (120 s, 18), (180 s, 18) give 60
	 * s for the first dip plus 60 s for the one still open at the end, 120 s in total. The slot
	 * must hold a list, as LoadReportTask leaves it.
	 */
	public final long getTemperatureAlarmTime(int index)
	{
		if (temperatureSamples[index].size() > 0)
		{
			float limitHigh = report.alarmTemperatureHigh[index];
			float limitLow = report.alarmTemperatureLow[index];

			boolean active0 = false;
			long timestamp0 = 0L;
			int time0 = 0;
		
			boolean active1 = false;
			long timestamp1 = 0L;
			int time1 = 0;

			// An interval opens on the first sample past a limit and closes on the first sample
			// back inside, so time is counted between sample timestamps, not interpolated.
			for (Sample sample : temperatureSamples[index])
			{
				int temperature = sample.value;
				int timestamp = sample.timestamp;

				if (active0 == false && (float)temperature / 10.0f <= limitLow)
				{
					// rozpocznij zliczanie dolnego alarmu
					timestamp0 = timestamp;
					active0 = true;
				}
				else if (active0 == true && (float)temperature / 10.0f > limitLow)
				{
					// zakoncz zliczanie dolnego alarmu
					time0 += (timestamp - timestamp0);
					active0 = false;
				}

				if (active1 == false && (float)temperature / 10.0f >= limitHigh)
				{
					// rozpocznij zliczanie gornego alarmu
					timestamp1 = timestamp;
					active1 = true;
				}
				else if (active1 == true && (float)temperature / 10.0f < limitHigh)
				{
					// zakoncz zliczanie gornego alarmu
					time1 += (timestamp - timestamp1);
					active1 = false;
				}
			}

			// jesli alarm trwal do konca
			if (active0 == true) time0 += temperatureSamples[index].get(temperatureSamples[index].size() - 1).timestamp - timestamp0;
			if (active1 == true) time1 += temperatureSamples[index].get(temperatureSamples[index].size() - 1).timestamp - timestamp1;

			// A single sample past a limit contributes 0, because its interval opens and closes at
			// the same timestamp.
			return (long)(time0 + time1);
		}
		
		// An empty list returns 0, which is shown as a zero duration.
		return 0L;
	}

	/**
	 * Same interval counting as getTemperatureAlarmTime, applied to humiditySamples against the
	 * report's humidity limits; values are tenths here too, so 655 is compared as 65.5.
	 * humiditySamples is loaded only together with hasHumidity, and every caller checks
	 * hasHumidity first.
	 */
	public final long getHumidityAlarmTime()
	{
		if (humiditySamples.size() > 0)
		{
			float limitHigh = report.alarmHumidityHigh;
			float limitLow = report.alarmHumidityLow;

			boolean active0 = false;
			long timestamp0 = 0L;
			int time0 = 0;

			boolean active1 = false;
			long timestamp1 = 0L;
			int time1 = 0;

			for (Sample sample : humiditySamples)
			{
				int humidity = sample.value;
				int timestamp = sample.timestamp;

				if (active0 == false && (float)humidity / 10.0f <= limitLow)
				{
					// rozpocznij zliczanie dolnego alarmu
					timestamp0 = timestamp;
					active0 = true;
				}
				else if (active0 == true && (float)humidity / 10.0f > limitLow)
				{
					// zakoncz zliczanie dolnego alarmu
					time0 += (timestamp - timestamp0);
					active0 = false;
				}

				if (active1 == false && (float)humidity / 10.0f >= limitHigh)
				{
					// rozpocznij zliczanie gornego alarmu
					timestamp1 = timestamp;
					active1 = true;
				}
				else if (active1 == true && (float)humidity / 10.0f < limitHigh)
				{
					// zakoncz zliczanie gornego alarmu
					time1 += (timestamp - timestamp1);
					active1 = false;
				}
			}

			// jesli alarm trwal do konca
			if (active0 == true) time0 += humiditySamples.get(humiditySamples.size() - 1).timestamp - timestamp0;
			if (active1 == true) time1 += humiditySamples.get(humiditySamples.size() - 1).timestamp - timestamp1;

			return (long)(time0 + time1);
		}
		
		return 0L;
	}

	/**
	 * Merges all loaded channels into one row per timestamp for the PDF and CSV tables. Each new
	 * row starts with "-" in every column, so a channel with no sample at that time shows a dash.
	 * On the four-channel device columns 0-3 hold T1-T4 and 4-5 hold D1-D2 of 6; otherwise 0 is
	 * temperature, 1 humidity and 2 door of 3. The map is rebuilt from scratch on each call.
	 */
	public final void buildRowMap()
	{
		rowValues = new HashMap<Integer, String[]>();

		int i = 0, j = 0;

		int sampleCount = (is533Device ? 6 : 3);

		for (i = 0; i < (is533Device ? 4 : 1); i++)
		{
			int count = temperatureSamples[i].size();
			for (j = 0; j < count; j++)
			{
				Sample sample = temperatureSamples[i].get(j);
				String[] row = rowValues.get(sample.timestamp);

				if (row == null)
				{
					row = new String[sampleCount];

					for (int k = 0; k < sampleCount; k++)
					{
						row[k] = "-";
					}

					rowValues.put(sample.timestamp, row);
				}

				// A stored 234 becomes "23.4"; String.format here uses the default locale, and the
				// CSV writer later turns any dot into a comma.
				row[i] = String.format("%.1f", (float)sample.value / 10.0f);
			}
		}

		if (hasHumidity)
		{
			int count = humiditySamples.size();
			for (j = 0; j < count; j++)
			{
				Sample sample = humiditySamples.get(j);
				String[] row = rowValues.get(sample.timestamp);

				if (row == null)
				{
					row = new String[sampleCount];

					for (int k = 0; k < sampleCount; k++)
					{
						row[k] = "-";
					}

					rowValues.put(sample.timestamp, row);
				}

				row[1] = String.format("%.1f", (float)sample.value / 10.0f);
			}
		}

		if (hasDoor)
		{
			for (i = 0; i < (is533Device ? 2 : 1); i++)
			{
				int count = probeSamples[i].size();
				for (j = 0; j < count; j++)
				{
					Sample sample = probeSamples[i].get(j);
					String[] row = rowValues.get(sample.timestamp);

					if (row == null)
					{
						row = new String[sampleCount];

						for (int k = 0; k < sampleCount; k++)
						{
							row[k] = "-";
						}

						rowValues.put(sample.timestamp, row);
					}

					if (is533Device)
					{
						// Door values are divided by 10 with integer division, so 10 becomes "1"
						// and 5 becomes "0".
						row[i + 4] = sample.value / 10 + "";
					}
					else
					{
						row[2] = sample.value / 10 + "";
					}
				}
			}
		}
		
		// Timestamps are copied out of the key set and sorted ascending because a HashMap keeps no
		// order.
		sortedTimestamps = new ArrayList<Integer>();
		
		for (int timestamp : rowValues.keySet())
		{
			sortedTimestamps.add(timestamp);
		}
		
		Collections.sort(sortedTimestamps);
	}

	// mean kinetic temperature (activation energy / gas constant = 10000 K)
	public final double computeAverageTemperature(int index)
	{
		// Averages exp(-10000 / T) over the samples with T in kelvin, then inverts it as -10000 /
		// ln(mean) - 273.15. One sample of 250 gives T = 298.15 K, so the result is 25.0 again;
		// every sample has equal weight.
		double sum = 0f;
		int n = 0;

		for (Sample sample : temperatureSamples[index])
		{
			n++;
			sum += Math.pow(2.71828183, -10000.0d / ((sample.value / 10.0d) + 273.15d));
		}

		// An empty list returns Float.MAX_VALUE, the same no-data sentinel the callers test.
		if (n > 0)
		{
			double average = ((-10000.0d / Math.log(sum / n)) - 273.15d);

			// The result is pushed 0.0001 away from zero before formatting, so a value just below
			// a one-decimal rounding point, such as 24.04996, prints as 24.1 rather than 24.0.
			if (average >= 0)
			{
				return average + 0.0001f;
			}
			else
			{
				return average - 0.0001f;
			}
		}
		else
		{
			return Float.MAX_VALUE;
		}
	}

	/**
	 * Reads the report identity and window from intent extras, loads the report row by exact name,
	 * and either wires the buttons and starts LoadReportTask or finishes when no row matches.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_report);

		// A module type of 1 switches LoadReportTask to the legacy model list.
		legacyDevice = SettingManager.load(this).moduleType == 1;

		rootLayout = (RelativeLayout) findViewById(R.id.root);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		track = (LBTrack)getIntent().getParcelableExtra("track");
		reportName = getIntent().getStringExtra("reportName");	
		startTimestamp = getIntent().getIntExtra("startTimestamp", 0);
		endTimestamp = getIntent().getIntExtra("endTimestamp", 0);
		deviceId = getIntent().getIntExtra("deviceId", 0);
	
		// loadingDialog must exist before LoadReportTask.onPreExecute shows it.
		loadingDialog = new ProgressDialog(this);

		database = new StoreDatabase(this);

		Cursor cursor = database.getReadableDatabase().rawQuery("SELECT report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4,alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, deviceTypeName  FROM report WHERE name = ?", new String[]{reportName});
		cursor.moveToFirst();

		DataSeries loadedReport = null;

		// If several rows share the name, the loop leaves the last one in report.
		while (!cursor.isAfterLast())
		{
			loadedReport = database.readReportRow(cursor);
			cursor.moveToNext();
		}

		cursor.close();

		report = loadedReport;
		
		if (report != null)
		{
			// The device-type name decides the four-channel layout used by every loop in this
			// class.
			is533Device = report.deviceTypeName.contains("533");
	
			contentLayout = (LinearLayout) findViewById(R.id.content_layout);

			detailsLayout = (LinearLayout) findViewById(R.id.details_layout);

			Button pdf = (Button) findViewById(R.id.pdf);
			// Each button listener gets the activity itself and reaches back into its fields and
			// builders.
			pdf.setOnClickListener(new PdfClickListener(this));

			Button csv = (Button) findViewById(R.id.csv);
			csv.setOnClickListener(new CsvClickListener(this));

			Button print = (Button) findViewById(R.id.print);
			print.setOnClickListener(new PrintClickListener(this));

			new LoadReportTask().execute();
		}
		else
		{
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the action bar home item finishes the activity; everything else goes to the default
		// handling.
		if (item.getItemId() != android.R.id.home)
		{
			return super.onOptionsItemSelected(item);
		}

		finish();

		return true;
	}

	/**
	 * Lays out the summary and the sample table on fixed-size pages with PdfDocument and saves it
	 * under files/temp, returning the file, or null after posting ErrorRunnable when the directory
	 * or save fails. PDF y values grow upward from the bottom, so every position is written as the
	 * page height minus a distance from the top. It runs off the UI thread from the share tasks
	 * and reads the activity's fields and buildRowMap output.
	 */
	public static File buildPdfReport(ReportActivity activity)
	{
		int startTimestamp = activity.startTimestamp, endTimestamp = activity.endTimestamp;

		DataSeries report = activity.report;

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat filenameFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());

		// The name combines both track ids, the report name and the window; formatting a long
		// works because DateFormat.format accepts a Number as epoch milliseconds.
		String pdfFileName = "raport_"+activity.track.userCarId+"_"+activity.track.userTrackId+"_"+activity.reportName+"_"+filenameFormat.format(startTimestamp*1000L)+"-"+filenameFormat.format(endTimestamp*1000L)+".pdf";
		String pdfPath = activity.getFilesDir()+"/temp/"+pdfFileName;
		File pdfFile = new File(pdfPath);

		File pdfDir = new File(activity.getFilesDir(), "temp");

		// The temp directory is created on first use; if it neither exists nor can be made, the
		// error is posted and null returned.
		if (pdfDir.exists() || pdfDir.mkdir())
		{
			// 595 by 842 is the page size, and 842 reappears below as the page height in every y
			// calculation.
			PdfDocument document = new PdfDocument(595, 842);
			document.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding");
			// "0 0 0 rg" is the PDF operator that sets the fill colour to black.
			document.addContent("0 0 0 rg\n");
			document.setFont("Type1", "Helvetica", "WinAnsiEncoding");

			document.drawLine(30, 822, 565, 822);

			// Labels go at x 30 and values at x 240, one 16-point row apart from y 782 down to
			// 702.
			document.drawText(30, 782, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_units), true, true));
			document.drawText(30, 766, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_serial), true, true));
			document.drawText(30, 750, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_device), true, true));
			document.drawText(30, 734, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_type), true, true));
			document.drawText(30, 718, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_from), true, true));
			document.drawText(30, 702, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_to), true, true));

			document.drawText(240, 782, 13, DeviceUtils.removeDiacritics(activity.track.userCarId, true, true));
			document.drawText(240, 766, 13, DeviceUtils.removeDiacritics(activity.track.userTrackId, true, true));
			document.drawText(240, 750, 13, "" + report.deviceId);
			document.drawText(240, 734, 13, DeviceUtils.removeDiacritics(activity.resolveReportName(report.deviceTypeName, activity.reportName), true, true));
			document.drawText(240, 718, 13, timeFormat.format(new Date(startTimestamp*1000L)));
			document.drawText(240, 702, 13, timeFormat.format(new Date(endTimestamp*1000L)));

			document.drawLine(30, 672, 565, 672);

			// summary rows are 16 points apart, starting 140 points below the top margin
			int row = 0;

			// Each channel with data advances row by 9 (header, seven values, two blank) and one
			// without data by 3, so four channels with data end at row 36; row 0 sits at y 642 and
			// row 36 at y 66.
			for (int j = 0; j < (activity.is533Device ? 4 : 1); j++)
			{
				document.drawText(30, 782 - (row * 16 + 140), 13, "T"+(j + 1));

				float lowestTemperature = activity.database.minValueAlt(report.deviceId, 1, j, startTimestamp, endTimestamp);

				if (lowestTemperature == Float.MAX_VALUE)
				{
					row++;
					document.drawText(30, 782 - (row * 16 + 140), 13, activity.getString(R.string.report_no_data));
					row += 2;
				}
				else
				{
					row++;
					int lowY = 782 - (row * 16 + 140);
					document.drawText(30, lowY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_low), true, true));

					row++;
					int highY = 782 - (row * 16 + 140);
					document.drawText(30, highY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_high), true, true));

					row++;
					int outsideY = 782 - (row * 16 + 140);
					document.drawText(30, outsideY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_outside_time), true, true));

					row++;
					int lowestY = 782 - (row * 16 + 140);
					document.drawText(30, lowestY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_lowest), true, true));

					row++;
					int highestY = 782 - (row * 16 + 140);
					document.drawText(30, highestY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_highest), true, true));

					row++;
					int linearY = 782 - (row * 16 + 140);
					document.drawText(30, linearY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_linear_avg), true, true));

					row++;
					int averageY = 782 - (row * 16 + 140);
					document.drawText(30, averageY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_average), true, true));

					// Values are drawn after all labels using the saved y of each row, and the
					// no-data checks mirror the on-screen rows.
					document.drawText(240, lowY, 13, String.format(Locale.getDefault(), "%.1f\u00B0C", report.alarmTemperatureLow[j]));
					document.drawText(240, highY, 13, String.format(Locale.getDefault(), "%.1f\u00B0C", report.alarmTemperatureHigh[j]));
					document.drawText(240, outsideY, 13, DeviceUtils.formatDuration(activity.getTemperatureAlarmTime(j)));
					document.drawText(240, lowestY, 13, (lowestTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", lowestTemperature)));

					float highestTemperature = activity.database.maxValueAlt(report.deviceId, 1, j, startTimestamp, endTimestamp);
					document.drawText(240, highestY, 13, (highestTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", highestTemperature)));

					float averageLinearTemperature = activity.database.averageSample(report.deviceId, 1, j, startTimestamp, endTimestamp);
					if (lowestTemperature == Float.MAX_VALUE) averageLinearTemperature = Float.MAX_VALUE;
					document.drawText(240, linearY, 13, (averageLinearTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", averageLinearTemperature)));

					double averageTemperature = activity.computeAverageTemperature(j);
					if (lowestTemperature == Float.MAX_VALUE) averageTemperature = Float.MAX_VALUE;
					document.drawText(240, averageY, 13, (averageTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", averageTemperature)));

					row += 2;
				}
			}

			// Humidity adds six rows directly after the temperature blocks, without a header row.
			if (activity.hasHumidity)
			{
				row++;
				int lowY = 782 - (row * 16 + 140);
				document.drawText(30, lowY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_low_rh), true, true));

				row++;
				int highY = 782 - (row * 16 + 140);
				document.drawText(30, highY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_high_rh), true, true));

				row++;
				int outsideY = 782 - (row * 16 + 140);
				document.drawText(30, outsideY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_time_outside_rh), true, true));

				row++;
				int highestY = 782 - (row * 16 + 140);
				document.drawText(30, highestY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_highest_rh), true, true));

				row++;
				int lowestY = 782 - (row * 16 + 140);
				document.drawText(30, lowestY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_lowest_rh), true, true));

				row++;
				int averageY = 782 - (row * 16 + 140);
				document.drawText(30, averageY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_average_rh), true, true));

				document.drawText(240, lowY, 13, String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityLow));
				document.drawText(240, highY, 13, String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityHigh));
				document.drawText(240, outsideY, 13, DeviceUtils.formatDuration(activity.getHumidityAlarmTime()));

				float highestHumidity = activity.database.maxValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
				document.drawText(240, highestY, 13, (highestHumidity == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", highestHumidity)));

				float lowestHumidity = activity.database.minValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
				document.drawText(240, lowestY, 13, (lowestHumidity == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", lowestHumidity)));

				float averageHumidity = activity.database.averageValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
				if (highestHumidity == Float.MAX_VALUE) averageHumidity = Float.MAX_VALUE;
				document.drawText(240, averageY, 13, (averageHumidity == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", averageHumidity)));
			}

			// tableOffset and pageMargin set where door rows and the table start: on the current
			// page they reproduce the summary formula, 782 - (row * 16 + 140); after a page break
			// rows start 30 points below the top.
			int tableOffset;

			if (activity.hasDoor)
			{
				int pageMargin;

				// A page break happens when fewer than 118 points would remain: row 30 leaves 842
				// - 680 = 162 and stays, row 33 leaves 114 and moves to a new page where row
				// restarts at 0.
				if (842 - (row * 16 + 200) < 118)
				{
					document.newPage();
					// The font is set again after newPage, as at every page break in this method.
					document.setFont("Type1", "Helvetica", "WinAnsiEncoding");

					row = 0;
					tableOffset = 30;
					pageMargin = 0;
				}
				else
				{
					tableOffset = 140;
					pageMargin = 60;
				}

				for (int j = 0; j < (activity.is533Device ? 2 : 1); j++)
				{
					// On a fresh page the first door header lands at 842 - (16 + 30) = 796.
					int top = 842 - pageMargin;

					row++;
					document.drawText(30, top - (row * 16 + tableOffset), 13, "D"+(j + 1));

					// A channel without stored door samples takes two rows, one with samples four,
					// including a blank row.
					if (activity.database.countSamples(report.deviceId + "", j, 10) == 0)
					{
						row++;
						document.drawText(240, top - (row * 16 + tableOffset), 13, activity.getString(R.string.report_no_data));
					}
					else
					{
						row++;
						int openedY = top - (row * 16 + tableOffset);
						document.drawText(30, openedY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_doors_opened), true, true));

						row++;
						int openTimeY = top - (row * 16 + tableOffset);
						document.drawText(30, openTimeY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_doors_open_time), true, true));

						document.drawText(240, openedY, 13, String.format(Locale.getDefault(), "%d%s", (int)report.alarmDoor[j], activity.getString(R.string.report_times)));
						document.drawText(240, openTimeY, 13, DeviceUtils.formatDuration(activity.database.sumValue(report.deviceId, 10, j, startTimestamp, endTimestamp)));

						row++;
					}
				}
			}
			else
			{
				tableOffset = 140;
			}

			// The table starts 60 points below the last summary row; when under 70 points would
			// remain it moves to a new page at y 30. Example: row 20 with tableOffset 140 gives y
			// 520, a rule at 292, the header at 262 and the first data row at 246.
			int y = row * 16 + 60 + tableOffset;

			if (842 - y < 70)
			{
				document.newPage();
				document.setFont("Type1", "Helvetica", "WinAnsiEncoding");

				y = 30;
			}

			int lineY = 842 - y - 30;
			document.drawLine(30, lineY, 565, lineY);

			// buildRowMap refreshes rowValues and sortedTimestamps from the loaded samples before
			// the table is drawn.
			activity.buildRowMap();

			int count = activity.sortedTimestamps.size();

			for (int i = 0; i < count; i++)
			{
				int time = activity.sortedTimestamps.get(i);
				String[] value = activity.rowValues.get(time);

				// Column spacing is 50 points from x 170 for the six value columns of the
				// four-channel device, and 140 points from x 30 for the narrower layouts.
				int offset = (activity.is533Device ? 50 : 140);

				// Header text is drawn only before the first row, 60 points above it; rows after a
				// page break continue without a header.
				if (activity.is533Device)
				{
					if (i == 0)
					{
						int headerY = 782 - y;

						document.drawText(30, headerY, 13, activity.getString(R.string.report_unit));

						document.drawText(170, headerY, 13, "T1");
						document.drawText(offset + 170, headerY, 13, "T2");
						document.drawText(offset * 2 + 170, headerY, 13, "T3");
						document.drawText(offset * 3 + 170, headerY, 13, "T4");
						document.drawText(offset * 4 + 170, headerY, 13, "D1");
						document.drawText(offset * 5 + 170, headerY, 13, "D2");
						y += 60;
					}

					int rowY = 842 - y - 16;

					// Each row starts with its timestamp as date and time at x 30.
					document.drawText(30, rowY, 13, timeFormat.format(time * 1000L));
					document.drawText(170, rowY, 13, value[0]);
					document.drawText(offset + 170, rowY, 13, value[1]);
					document.drawText(offset * 2 + 170, rowY, 13, value[2]);
					document.drawText(offset * 3 + 170, rowY, 13, value[3]);
					document.drawText(offset * 4 + 170, rowY, 13, value[4]);
					document.drawText(offset * 5 + 170, rowY, 13, value[5]);
				}
				else
				{
					// For the three-column layout the first branch draws the temperature-only
					// table when there is neither humidity nor door data; the next checks pick
					// temperature with RH and door, temperature with RH, or temperature with door
					// taken from column 2.
					if (activity.hasHumidity || activity.hasDoor)
					{

					}
					else
					{
						if (i == 0)
						{
							int headerY = 782 - y;

							document.drawText(30, headerY, 13, activity.getString(R.string.report_unit));
							document.drawText(offset + 30, headerY, 13, activity.getString(R.string.report_temperature));
							y += 60;
						}

						int rowY = 842 - y - 16;

						document.drawText(30, rowY, 13, timeFormat.format(time * 1000L));
						document.drawText(offset + 30, rowY, 13, value[0]);
					}

					if (activity.hasHumidity)
					{
						if (activity.hasDoor)
						{
							if (i == 0)
							{
								int headerY = 782 - y;

								document.drawText(30, headerY, 13, activity.getString(R.string.report_unit));
								document.drawText(offset + 30, headerY, 13, activity.getString(R.string.report_temperature));
								document.drawText(offset * 2 + 30, headerY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_rh), true, true));
								document.drawText(offset * 3 + 30, headerY, 13, activity.getString(R.string.report_door));
								y += 60;
							}

							int rowY = 842 - y - 16;

							document.drawText(30, rowY, 13, timeFormat.format(time * 1000L));
							document.drawText(offset + 30, rowY, 13, value[0]);
							document.drawText(offset * 2 + 30, rowY, 13, value[1]);
							document.drawText(offset * 3 + 30, rowY, 13, value[2]);
						}
						else
						{
							if (i == 0)
							{
								int headerY = 782 - y;

								document.drawText(30, headerY, 13, activity.getString(R.string.report_unit));
								document.drawText(offset + 30, headerY, 13, activity.getString(R.string.report_temperature));
								document.drawText(offset * 2 + 30, headerY, 13, DeviceUtils.removeDiacritics(activity.getString(R.string.report_rh), true, true));
								y += 60;
							}

							int rowY = 842 - y - 16;

							document.drawText(30, rowY, 13, timeFormat.format(time * 1000L));
							document.drawText(offset + 30, rowY, 13, value[0]);
							document.drawText(offset * 2 + 30, rowY, 13, value[1]);
						}
					}
					else if (activity.hasDoor)
					{
						if (i == 0)
						{
							int headerY = 782 - y;

							document.drawText(30, headerY, 13, activity.getString(R.string.report_unit));
							document.drawText(offset + 30, headerY, 13, activity.getString(R.string.report_temperature));
							document.drawText(offset * 2 + 30, headerY, 13, activity.getString(R.string.report_door));
							y += 60;
						}

						int rowY = 842 - y - 16;

						document.drawText(30, rowY, 13, timeFormat.format(time * 1000L));
						document.drawText(offset + 30, rowY, 13, value[0]);
						document.drawText(offset * 2 + 30, rowY, 13, value[2]);
					}
				}

				// Each row takes 16 points; the break test uses the same 70-point bottom limit and
				// restarts at y 30.
				y += 16;

				if (842 - y < 70)
				{
					document.newPage();
					document.setFont("Type1", "Helvetica", "WinAnsiEncoding");

					y = 30;
				}
			}

			// Footers go in last because the total page count is only known once every page
			// exists; setPage revisits each page to draw "n / total" and the app name with
			// version.
			int pageCount = document.getPageCount();

			for (int i = 0; i < pageCount; i++)
			{
				document.setPage(i);
				document.drawText(289, 10, 8, Integer.toString((i + 1)) + " / " + Integer.toString(pageCount));
				document.drawText(5, 5, 8, String.format("%s %s", activity.getString(R.string.app_name), activity.getString(R.string.app_version)));
			}

			try
			{
				// The file is passed to scanMediaFile whatever save returned; a false result posts
				// the error, while an exception is swallowed and the method returns null without a
				// message.
				boolean result = document.save(pdfFile);

				DeviceUtils.scanMediaFile(activity.getApplicationContext(), pdfFile);

				if (result)
				{
					return pdfFile;
				} else
				{
					activity.handler.post(new ErrorRunnable(activity));
				}
			} catch (Exception e)
			{

			}
		}
		else
		{
			activity.handler.post(new ErrorRunnable(activity));
		}

		return null;
	}

	/**
	 * Writes the same summary as the PDF followed by the sample table to files/temp as
	 * Windows-1250 text with semicolons and CRLF line ends. Returns the file, or null after
	 * posting ErrorRunnable when the directory is missing or a step throws.
	 */
	public static File buildCsvReport(ReportActivity activity)
	{
		int startTimestamp = activity.startTimestamp, endTimestamp = activity.endTimestamp;

		DataSeries report = activity.report;

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat filenameFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
	
		String reportFilename = "raport_"+activity.track.userCarId+"_"+activity.track.userTrackId+"_"+activity.reportName+"_"+filenameFormat.format(startTimestamp*1000L)+"-"+filenameFormat.format(endTimestamp*1000L)+".csv";
		String csvPath = activity.getFilesDir()+"/temp/"+reportFilename;
		File csvFile = new File(csvPath);

		File pdfDir = new File(activity.getFilesDir(), "temp");

		if (pdfDir.exists() || pdfDir.mkdir())
		{
			try
			{
				FileOutputStream fosCsv = new FileOutputStream(csvFile);
				// PrintWriter records write errors instead of throwing, so a failed write does not
				// reach the catch block; opening the file can.
				PrintWriter caCsv = new PrintWriter(new OutputStreamWriter(fosCsv, "Windows-1250"));
		
				activity.writeCsvRow(caCsv, activity.getString(R.string.report_units), activity.track.userCarId);
				activity.writeCsvRow(caCsv, activity.getString(R.string.report_serial), activity.track.userTrackId);
				activity.writeCsvRow(caCsv, activity.getString(R.string.report_device), activity.report.deviceId+"");
				activity.writeCsvRow(caCsv, activity.getString(R.string.report_type), activity.resolveReportName(activity.report.deviceTypeName, activity.reportName));
				activity.writeCsvRow(caCsv, activity.getString(R.string.report_from), timeFormat.format(new Date(activity.startTimestamp*1000L)));
				activity.writeCsvRow(caCsv, activity.getString(R.string.report_to), timeFormat.format(new Date(activity.endTimestamp*1000L)));

				caCsv.write("\r\n"); // separator

				// The summary mirrors the on-screen rows, one key;value line each, with blank
				// lines between sections.
				for (int j = 0; j < (activity.is533Device ? 4 : 1); j++)
				{
					activity.writeCsvRow(caCsv, "T"+(j + 1), "");

					float lowestTemperature = activity.database.minValueAlt(report.deviceId, 1, j, startTimestamp, endTimestamp);

					if (lowestTemperature == Float.MAX_VALUE)
					{
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_no_data), "");
					}
					else
					{
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_low), String.format(Locale.getDefault(), "%.1f\u00B0C", report.alarmTemperatureLow[j]));
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_high), String.format(Locale.getDefault(), "%.1f\u00B0C", report.alarmTemperatureHigh[j]));
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_outside_time), DeviceUtils.formatDuration(activity.getTemperatureAlarmTime(j)));
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_lowest), (lowestTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", lowestTemperature)));

						float highestTemperature = activity.database.maxValueAlt(report.deviceId, 1, j, startTimestamp, endTimestamp);
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_highest), (highestTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", highestTemperature)));

						float averageLinearTemperature = activity.database.averageSample(report.deviceId, 1, j, startTimestamp, endTimestamp);
						if (lowestTemperature == Float.MAX_VALUE) averageLinearTemperature = Float.MAX_VALUE;
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_linear_avg), (averageLinearTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", averageLinearTemperature)));

						double averageTemperature = activity.computeAverageTemperature(j);
						if (lowestTemperature == Float.MAX_VALUE) averageTemperature = Float.MAX_VALUE;
						activity.writeCsvRow(caCsv, activity.getString(R.string.report_average), (averageTemperature == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f\u00B0C", averageTemperature)));
					}
				}

				if (activity.hasHumidity)
				{
					caCsv.write("\r\n"); // separator

					activity.writeCsvRow(caCsv, activity.getString(R.string.report_low_rh), String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityLow));
					activity.writeCsvRow(caCsv, activity.getString(R.string.report_high_rh), String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityHigh));
					activity.writeCsvRow(caCsv, activity.getString(R.string.report_time_outside_rh), DeviceUtils.formatDuration(activity.getHumidityAlarmTime()));

					float highestHumidity = activity.database.maxValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
					activity.writeCsvRow(caCsv, activity.getString(R.string.report_highest_rh), (highestHumidity == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", highestHumidity)));

					float lowestHumidity = activity.database.minValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
					activity.writeCsvRow(caCsv, activity.getString(R.string.report_lowest_rh), (lowestHumidity == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", lowestHumidity)));

					float averageHumidity = activity.database.averageValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
					if (highestHumidity == Float.MAX_VALUE) averageHumidity = Float.MAX_VALUE;
					activity.writeCsvRow(caCsv, activity.getString(R.string.report_average_rh), (averageHumidity == Float.MAX_VALUE ? activity.getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", averageHumidity)));
				}

				if (activity.hasDoor)
				{
					for (int j = 0; j < (activity.is533Device ? 2 : 1); j++)
					{
						activity.writeCsvRow(caCsv, "D"+(j + 1), "");

						if (activity.database.countSamples(report.deviceId + "", j, 10) == 0)
						{
							activity.writeCsvRow(caCsv, activity.getString(R.string.report_no_data), "");
						}
						else
						{
							activity.writeCsvRow(caCsv, activity.getString(R.string.report_doors_opened), String.format(Locale.getDefault(), "%d%s", (int)report.alarmDoor[j], activity.getString(R.string.report_times)));
							activity.writeCsvRow(caCsv, activity.getString(R.string.report_doors_open_time), DeviceUtils.formatDuration(activity.database.sumValue(report.deviceId, 10, j, startTimestamp, endTimestamp)));
						}
					}
				}

				caCsv.write("\r\n"); // separator
				caCsv.write("\r\n"); // separator

				// Rebuilds the merged rows for the table section that follows.
				activity.buildRowMap();

				for (int i = 0; i < activity.sortedTimestamps.size(); i++)
				{
					int time = activity.sortedTimestamps.get(i);
					String[] value = activity.rowValues.get(time);
	
					// Column choice matches the PDF table: six value columns on the four-channel
					// device, otherwise temperature plus RH and/or door depending on hasHumidity
					// and hasDoor, with the header line written before the first row.
					if (activity.is533Device)
					{
						if (i == 0)
						{
							String line = activity.getString(R.string.report_unit) + ";"+
								"T1"+";"+
								"T2"+";"+
								"T3"+";"+
								"T4"+";"+
								"D1"+";"+
								"D2"+"\r\n";
							caCsv.write(line);
						}
	
						// Cells replace the dot with a comma, so 23.4 is written as 23,4.
						String line = timeFormat.format(time * 1000L) + ";"+
							value[0].replace(".", ",") + ";"+
							value[1].replace(".", ",") + ";"+
							value[2].replace(".", ",") + ";"+
							value[3].replace(".", ",") + ";"+
							value[4].replace(".", ",") + ";"+
							value[5].replace(".", ",") + "\r\n";
	
						caCsv.write(line);
					}
					else
					{
						if (activity.hasHumidity || activity.hasDoor)
						{

						}
						else
						{
							if (i == 0)
							{
								String line = activity.getString(R.string.report_unit) + ";"+
									activity.getString(R.string.report_temperature)+"\r\n";
								caCsv.write(line);
							}

							String line = timeFormat.format(time * 1000L)+";"+
								value[0].replace(".", ",") + "\r\n";

							caCsv.write(line);
						}

						if (activity.hasHumidity)
						{
							if (activity.hasDoor)
							{
								if (i == 0)
								{
									String line = activity.getString(R.string.report_unit) + ";"+
										activity.getString(R.string.report_temperature)+";"+
										activity.getString(R.string.report_rh)+";"+
										activity.getString(R.string.report_door)+"\r\n";
									caCsv.write(line);
								}

								String line = timeFormat.format(time * 1000L)+";"+
									value[0].replace(".", ",") + ";"+
									value[1].replace(".", ",") + ";"+
									value[2].replace(".", ",") + "\r\n";

								caCsv.write(line);
							}
							else
							{
								if (i == 0)
								{
									String line = activity.getString(R.string.report_unit) + ";"+
										activity.getString(R.string.report_temperature)+";"+
										activity.getString(R.string.report_rh)+"\r\n";
									caCsv.write(line);
								}

								String line = timeFormat.format(time * 1000L)+";"+
									value[0].replace(".", ",") + ";"+
									value[1].replace(".", ",") + "\r\n";

								caCsv.write(line);
							}
						}
						else if (activity.hasDoor)
						{
							if (i == 0)
							{
								String line = activity.getString(R.string.report_unit) + ";"+
									activity.getString(R.string.report_temperature)+";"+
									activity.getString(R.string.report_door)+"\r\n";
								caCsv.write(line);
							}

							String line = timeFormat.format(time * 1000L)+";"+
								value[0].replace(".", ",") + ";"+
								value[2].replace(".", ",") + "\r\n";

							caCsv.write(line);
						}
					}
				}
	
				// Flushing and closing before scanMediaFile puts the whole file on disk before it
				// is scanned.
				caCsv.flush();
				caCsv.close();
					
				DeviceUtils.scanMediaFile(activity.getApplicationContext(), csvFile);

				return csvFile;
			}
			catch (Exception e)
			{
				activity.handler.post(new ErrorRunnable(activity));
			}
		}
		else
		{
			activity.handler.post(new ErrorRunnable(activity));
		}

		return null;
	}

	/**
	 * Writes key;text with CRLF; nothing is quoted, so each part is expected to hold no semicolon
	 * or line break.
	 */
	public final void writeCsvRow(PrintWriter caCsv, String key, String text)
	{
		caCsv.write(key + ";" + text + "\r\n");
	}

	@Override
	public void onDestroy()
	{
		// Releases the printer streams and Bluetooth socket when the activity goes away.
		super.onDestroy();

		closeConnection();
	}

	/**
	 * When a print is already marked as started, the existing streams are reused by sending
	 * message 1 with arg1 3, which prints straight away. Otherwise Bluetooth is enabled if needed,
	 * discovery starts and a device dialog opens listing the bonded devices whose address equals
	 * the saved printer address.
	 */
	public void searchPrinters()
	{
		if (printing)
		{
			messageHandler.obtainMessage(1, 3, 0).sendToTarget();
		}
		else
		{
			final BluetoothScanner bluetoothScanner = new BluetoothScanner(this, new DeviceCallback(this), true);
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (bluetoothAdapter == null)
			{

			}
			else
			{
				// enable() is asynchronous, so the adapter may still be turning on when discovery
				// starts below.
				if (!bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();
			}

			bluetoothScanner.bluetoothAdapter = bluetoothAdapter;

			if (bluetoothAdapter != null)
			{
				bluetoothAdapter.startDiscovery();
	
				bluetoothScanner.devices = new ArrayList<BluetoothDevice>();
				bluetoothScanner.pairedDevices = bluetoothAdapter.getBondedDevices();
				
				// The saved printer address comes from the "printer" preferences file.
				SharedPreferences sharedPreferences = bluetoothScanner.activity.getSharedPreferences("printer", MODE_PRIVATE);
				
				sharedPreferences.getString("name", null);
				String deviceAddress = sharedPreferences.getString("address", null);
				
				// With no saved address TextUtils.equals never matches, so no bonded device is
				// listed at the start.
				for (int i = 0, n = bluetoothScanner.pairedDevices.size(); i < n; i++)
				{
					BluetoothDevice device = (BluetoothDevice)bluetoothScanner.pairedDevices.toArray()[i];
	
					if (TextUtils.equals(deviceAddress, device.getAddress()))
					{
						bluetoothScanner.devices.add(device);
					}
				}
	
				ArrayList<BleDeviceInfo> deviceInfoList = bluetoothScanner.createDeviceInfoList(bluetoothScanner.devices);
				DeviceDialog choiceDialog = new DeviceDialog(bluetoothScanner.activity.getString(R.string.bluetooth_title), deviceInfoList, true, new DeviceSelectListener(bluetoothScanner), bluetoothScanner.showDefault);
				bluetoothScanner.activeDialog = choiceDialog;
				choiceDialog.show(bluetoothScanner.activity.getFragmentManager(), "DevicesDialog");
			}
		}
	}

	/**
	 * Every receipt write goes through printerDriver; any exception, including a missing driver,
	 * is printed and swallowed, so a receipt keeps going after a failed write.
	 */
	public final void sendBytes(byte[] bytes)
	{
		try
		{
			printerDriver.write(bytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void printLine(String line)
	{
		try
		{
			// Each line gets a newline and is encoded as CP852 before sending.
			sendBytes((line+"\n").getBytes("CP852"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	// ESC a n: text alignment
	public final void setAlignment(int alignment)
	{
		sendBytes(new byte[]{0x1B, 0x61, (byte)alignment});
	}
	
	// ESC ! n: print mode
	public final void setFontStyle(int mode)
	{
		// Modes 0, 1 and 2 choose n = 0x01, 0x00 and 0x10; any other mode leaves n at 0, the same
		// as mode 1.
		byte[] command = new byte[]{0x1B, 0x21, 0x00};

		switch (mode)
		{
			case 0:
				command[2] = 0x01;
				break;
			case 1:
				command[2] = 0x00;
				break;
			case 2:
				command[2] = 0x10;
				break;
		}

		sendBytes(command);
	}
	
	/**
	 * Sends a text receipt of the report summary to printerDriver: title, identity and window, the
	 * same per-channel, humidity and door statistics as the screen, a legend and a signature line.
	 * encode selects the plain form: "oC" instead of the degree sign, removeDiacritics called with
	 * encode, and empty lines in place of the dashed separators.
	 */
	public final void printReceipt(boolean encode)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String unit = encode ? "oC" : "\u00B0C";

		// ESC t n: select the character code table
		sendBytes(new byte[]{0x1B, 0x74, 0x12});

		// The title is printed in mode 2 and centred, then the body switches to mode 1 and
		// alignment 0.
		setFontStyle(2);
		setAlignment(1);
		printLine(String.format("\n%s\n", DeviceUtils.removeDiacritics(getString(R.string.report_report).toUpperCase(), encode, false)));
		setFontStyle(1);
		setAlignment(0);

		String separator = "--------------------------------\n";
		printLine(encode ? "" : separator);

		// Labels with a colon are padded to 20 characters by padRight so the values line up; start
		// and end each take two lines, date then time.
		printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_device), encode, false)+":", 20)+report.deviceId);
		printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_type), encode, false)+":", 20)+resolveReportName(report.deviceTypeName, reportName));
		printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_from), encode, false)+":", 20)+dateFormat.format(new Date(startTimestamp * 1000L)));
		printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics("", encode, false), 20)+hourFormat.format(new Date(startTimestamp * 1000L)));
		printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_to), encode, false)+":", 20)+dateFormat.format(new Date(endTimestamp * 1000L)));
		printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics("", encode, false), 20)+hourFormat.format(new Date(endTimestamp * 1000L)));

		for (int i = 0; i < (is533Device ? 4 : 1); i++)
		{
			printLine("T"+(i+1));
			
			float lowestTemperature = database.minValueAlt(report.deviceId, 1, i, startTimestamp, endTimestamp);
			
			if (lowestTemperature == Float.MAX_VALUE)
			{
				printLine(getString(R.string.report_no_data));
			}
			else
			{
				// Receipt labels use the short string resources, except the average and door open
				// time rows.
				printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_low_short), encode, false)+":", 20)+String.format(Locale.getDefault(), "%.1f"+unit, report.alarmTemperatureLow[i]));
				printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_high_short), encode, false)+":", 20)+String.format(Locale.getDefault(), "%.1f"+unit, report.alarmTemperatureHigh[i]));
				printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_outside_time_short), encode, false)+":", 20)+DeviceUtils.formatDuration(getTemperatureAlarmTime(i)));
				printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_lowest_short), encode, false)+":", 20)+(lowestTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f"+unit, lowestTemperature)));

				float highestTemperature = database.maxValueAlt(report.deviceId, 1, i, startTimestamp, endTimestamp);
				printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_highest_short), encode, false)+":", 20)+(highestTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f"+unit, highestTemperature)));
				
				float averageLinearTemperature = database.averageSample(report.deviceId, 1, i, startTimestamp, endTimestamp);
				if (lowestTemperature == Float.MAX_VALUE) averageLinearTemperature = Float.MAX_VALUE;
				printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_linear_avg_short), encode, false)+":", 20)+(averageLinearTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f"+unit, averageLinearTemperature)));
				
				double averageTemperature = computeAverageTemperature(i);
				if (lowestTemperature == Float.MAX_VALUE) averageTemperature = Float.MAX_VALUE;
				printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_average), encode, false)+":", 20)+(averageTemperature == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f"+unit, averageTemperature)));
			}
		}

		if (hasHumidity)
		{
			printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_low_rh_short), encode, false)+":", 20)+String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityLow));
			printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_high_rh_short), encode, false)+":", 20)+String.format(Locale.getDefault(), "%.1f%%", report.alarmHumidityHigh));
			printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_time_outside_rh_short), encode, false)+":", 20)+DeviceUtils.formatDuration(getHumidityAlarmTime()));

			float highestHumidity = database.maxValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
			printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_highest_rh_short), encode, false)+":", 20)+(highestHumidity == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", highestHumidity)));
			
			float lowestHumidity = database.minValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
			printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_lowest_rh_short), encode, false)+":", 20)+(lowestHumidity == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", lowestHumidity)));

			float averageHumidity = database.averageValue(report.deviceId, 3, 0, startTimestamp, endTimestamp);
			if (highestHumidity == Float.MAX_VALUE) averageHumidity = Float.MAX_VALUE;
			printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_average_rh_short), encode, false)+":", 20)+(averageHumidity == Float.MAX_VALUE ? getString(R.string.report_no_data) : String.format(Locale.getDefault(), "%.1f%%", averageHumidity)));
		}
		
		if (hasDoor)
		{
			for (int i = 0; i < (is533Device ? 2 : 1); i++)
			{
				printLine("D"+(i+1));
				
				if (database.countSamples(report.deviceId + "", i, 10) == 0)
				{
					printLine(getString(R.string.report_no_data));
				}
				else
				{
					printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_doors_opened_short), encode, false)+":", 20)+String.format(Locale.getDefault(), "%d%s", (int)report.alarmDoor[i], getString(R.string.report_times)));
					printLine(DeviceUtils.padRight(DeviceUtils.removeDiacritics(getString(R.string.report_doors_open_time), encode, false)+":", 20)+DeviceUtils.formatDuration(database.sumValue(report.deviceId, 10, i, startTimestamp, endTimestamp)));
				}
			}
		}

		// The legend and closing lines are fixed text; the print time is taken from the device
		// clock when the receipt is printed.
		printLine(encode ? "" : ("\n--------------------------------"));
		printLine("DL - dolny");
		printLine("GN - "+DeviceUtils.removeDiacritics("g\u00f3rny", encode, false));
		printLine("T  - temperatura");
		printLine("RH - "+DeviceUtils.removeDiacritics("wilgotno\u015b\u0107", encode, false));
		printLine("D  - drzwi");
		printLine(encode ? "" : separator);
		setFontStyle(1);
		setAlignment(1);
		SimpleDateFormat printFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		printLine(getString(R.string.report_printed_at) + ":\n" + printFormat.format(new Date()) + "\n\n");
		printLine(".............................\n"+getString(R.string.report_supervisor)+"\n\n");
		printLine(String.format("<<< %s >>>", getString(R.string.app_version)));
		printLine(String.format("<<< %s >>>\n\n", getString(R.string.app_name)));
	}

	public final void reset()
	{
	}

	/**
	 * Closes printerDriver on the way out, ignoring any failure including a null driver, then
	 * plays the back transition.
	 */
	@Override
	public void finish()
	{
		super.finish();

		try
		{
			printerDriver.close();
		}
		catch (Exception e){}
	
		overridePendingTransition(R.anim.backleft1, R.anim.backleft);
	}
}
