/*
 * Runs a uniMag magnetic stripe reader inside an alert dialog and returns the swiped card text to
 * a form question. onCreateDialog builds the reader, copies the raw XML configuration into private
 * storage and loads it on a background task. onResume starts listening for a swipe, onPause stops
 * it and onDestroy releases the reader. The reader library's callbacks change the dialog message
 * on the UI thread and keep the last card text in strMsrData. The Save button posts that text back
 * through the listener, Clear posts result code 1, and Cancel only closes the dialog.
 */
package com.cytario.prontoforms.ui.form;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReader.ReaderType;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.IOUtils;
import com.cytario.prontoforms.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.slf4j.event.Level;

public class LaunchMagStripeDialog extends QuestionRequestDialog implements uniMagReaderToolsMsg, uniMagReaderMsg
{
	//// Default Variables
	private DialogResultListener mListener;

	/**
	 * Kept as a field so reader callbacks can change its message after onCreateDialog has built
	 * it.
	 */
	AlertDialog dialog;


	//// Class Variables
	String 		strProgressInfo					= "";
	/**
	 * While true, getReadyToScan will not start a swipe; onResume, disconnect, timeout, failure,
	 * command result and firmware result callbacks all reset it to false.
	 */
	private boolean 	isWaitingForCommandResult	= false;
	/**
	 * Set when the reader starts powering up, and used as the start point for the elapsed times in
	 * the timeout and auto-config status text.
	 */
	private long 		beginTime					= 0;
	/**
	 * The card text that Save returns; only onReceiveMsgCardData sets it, so it stays null until a
	 * card has been swiped.
	 */
	private String 		strMsrData 					= null;
	/**
	 * Copy of the last raw card or command reply bytes; several callbacks clear it to null.
	 */
	private byte[] 		msrData						= null;
	/**
	 * Status text built by callbacks; it is written to the log in some callbacks but never put
	 * into the dialog.
	 */
	private String 		statusText					= null;
	private uniMagReader theUniMagReader			= null;

	/**
	 * The path and request code go into the arguments so they survive fragment recreation and can
	 * address the result in onCreateDialog.
	 */
	public static LaunchMagStripeDialog newInstance(FormPath path, int requestCode)
	{
		LaunchMagStripeDialog f = new LaunchMagStripeDialog();

		Bundle args = new Bundle();
		args.putParcelable("extra_question_path", path);
		args.putInt("extra_request_code", requestCode);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Context activity) 
	{
		super.onAttach(activity);

		//The results will be posted back (onDialogResult()) to the parent fragment or the current activity...
		mListener = (DialogResultListener) (getParentFragment() != null ? 
				getParentFragment() : getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Called each time the dialog is built; initializeReader releases any earlier reader
		// before creating a new one.
		initializeReader(uniMagReader.ReaderType.SHUTTLE);


		final FormPath path = getArguments().getParcelable("extra_question_path");
		final int requestCode = getArguments().getInt("extra_request_code");

		dialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.MagStripeDialogTitle)
			.setMessage(R.string.MagStripeInitializingText)
			.setPositiveButton(R.string.SaveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
                	// A Save with no swipe, or with only whitespace, posts nothing; the dialog
                	// still closes because AlertDialog buttons dismiss it.
                	if (strMsrData == null || strMsrData.trim().length() <= 0) 
                	{
                		return;
                	}
                	
                	// Save the scanned data...
                	Intent result = new Intent();
                	result.putExtra("MAGSTRIPE_RESULT", strMsrData);
                	// The raw card text goes back under the MAGSTRIPE_RESULT key with RESULT_OK.
                	mListener.onDialogResult(path, requestCode, Activity.RESULT_OK, result);
	               
				}
			})
			.setNegativeButton(R.string.ClearText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Result code 1 clears the current answer
					mListener.onDialogResult(path, requestCode, 1, null);
				}
			})
			.setNeutralButton(R.string.Cancel, null)
			.create();


		return dialog;
	}

	@Override
	public void onPause()
	{
		// Stops listening while paused; onResume calls getReadyToScan to start again.
		if (theUniMagReader != null) 
		{
			theUniMagReader.stopSwipeCard();
		}
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		if (theUniMagReader != null) 
		{
			theUniMagReader.setSaveLogEnable(false);
		}
		// Cleared first so the wait flag cannot block getReadyToScan after a resume.
		isWaitingForCommandResult = false;
		getReadyToScan();
		super.onResume();
	}

	@Override
	public void onDestroy() 
	{
		if (theUniMagReader != null) 
		{
			// The listener is unregistered before release, and the field is nulled so later
			// lifecycle calls skip the reader.
			theUniMagReader.unregisterListen();
			theUniMagReader.release();
			theUniMagReader = null;
		}
		super.onDestroy();
	}


	/**
	 * The order is: create the reader, register its receiver, give it the config path (or null
	 * when the copy failed), attach the tools proxy, then load the config off the main thread.
	 */
	private void initializeReader(ReaderType target)
	{

		if (theUniMagReader != null) 
		{
			theUniMagReader.unregisterListen();
			theUniMagReader.release();
			theUniMagReader = null;
		}

		//create the reader instance
		theUniMagReader = new uniMagReader(this,getActivity(),target);
		theUniMagReader.setVerboseLoggingEnable(true);
		theUniMagReader.registerListen();    //register the broadcast receiver
		
		// Load the configuration file data, if available...
		String path = getConfigurationFileFromRaw();
		// getXMLFileFromRaw returns null after any exception, and isFileExist treats null as
		// missing, so the reader is then given a null path.
		if (!isFileExist(path)) path = null;
		theUniMagReader.setXMLFileNameWithPath(path);
		
		

		//create the helper variable to send command to reader
		uniMagSDKTools sdkTools = new uniMagSDKTools(this, getActivity());
		sdkTools.setUniMagReader(theUniMagReader);

		//hand the SDK tool proxy to the reader
		theUniMagReader.setSDKToolProxy(sdkTools.getSDKToolProxy());
		
		// Load the configuration file data...
		new LoadMagReaderConfigTask().execute(theUniMagReader);
		
	}

	/*---------------------------------------------------
	 * 				uniMagReaderMsg
	 *-------------------------------------------------*/
	
	@Override
	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData)
	{
		// Only bit 0x04 of the flag is kept, so the value is 0x00 or 0x04 and either way the bytes
		// become text; for example, flag 0x06 masks to 0x04.
		byte cardDataFlag = (byte)(flagOfCardData & 0x04);
		Log.d("OK: onReceive flagOfCardData="+flagOfCardData,"CardData received");

		if(cardDataFlag == 0x00) strMsrData = new String(cardData);
		if(cardDataFlag == 0x04) strMsrData = new String(cardData);

		updateAlertDialogMessage(getString(R.string.MagStripeSwipeSuccess));
		
		// The raw bytes are kept as a separate copy of cardData.
		msrData = new byte[cardData.length];
		System.arraycopy(cardData, 0, msrData, 0, cardData.length);
	}

	@Override
	public void onReceiveMsgConnected() 
	{
		updateAlertDialogMessage(getString(R.string.MagStripeReaderConnected));
		
		// Starts listening for a swipe as soon as the reader connects, unless a command result is
		// awaited.
		getReadyToScan();		//Ready to scan
		
		msrData = null;
	}

	@Override
	public void onReceiveMsgDisconnected() 
	{
		// Setting null makes the next detailed auto-config progress start a new list instead of
		// appending.
		strProgressInfo = null;
		isWaitingForCommandResult = false;

		updateAlertDialogMessage(getString(R.string.MagStripeReaderDisconnected));
	}

	@Override
	public void onReceiveMsgTimeout(String msg) 
	{
		isWaitingForCommandResult = false;
		// Elapsed time since powering up, in hours:minutes:seconds; for example, 3725 seconds
		// gives "1:2:5".
		statusText = msg + "(" + getTimeInfo(beginTime) + ")";
		updateAlertDialogMessage(getString(R.string.MagStripeReaderTimeout));
		Log.d("ERR: ", statusText);
		msrData = null;
	}

	@Override
	public void onReceiveMsgToConnect() 
	{
		beginTime = System.currentTimeMillis();

		updateAlertDialogMessage(getString(R.string.MagStripeReaderPoweringUp));
		Log.d("OK: ", "Powering up uniMag...");
	}

	@Override
	public void onReceiveMsgToSwipeCard() 
	{
		updateAlertDialogMessage(getString(R.string.MagStripeReaderReadyForSwipe));
		Log.d("OK: ", "Please swipe card.");
	}

	@Override
	public void onReceiveMsgProcessingCardData() 
	{
		statusText = "Card data is being processed. Please wait...";
		updateAlertDialogMessage(getString(R.string.MagStripeReaderProcessingData));
		Log.d("OK: ", statusText);
		
		msrData = null;
	}
	
	@Override
	public boolean getUserGrant(int position, String strInfo) 
	{
		Log.d("OK: getUserGrant:", strInfo);
		// Grants positions 0, 1, 2 and 4 and refuses every other position.
		boolean ret = true;
		switch(position)
		{
		case 0:
		case 1:
		case 2:
		case 4:
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public void onReceiveMsgFailureInfo(int positon, String strInfo) 
	{
		isWaitingForCommandResult = false;
	}


	/*---------------------------------------------------
	 * 					uniMagToolsMsg
	 *---------------------------------------------------*/

	private String getReaderName(ReaderType type)
	{
		switch(type)
		{
		case UM:
			return "UniMag";
		case UM_PRO:
			return "UniMag Pro";
		case UM_II:
			return "UniMag II";
		case SHUTTLE:
			return "Shuttle";
		case UM_OR_PRO:
			return "UniMag or UniMag Pro";
		default:
			return "Unknown";
		}
	}

	public ReaderType getAttachedReaderType(int readerType)
	{
		// Maps reply codes 1, 2 and 4 to reader types; any other code gives UNKNOWN.
		ReaderType ret = ReaderType.UNKNOWN;
		switch(readerType)
		{
		case 1:
			ret = ReaderType.UM_OR_PRO;
			break;
		case 2:
			ret = ReaderType.UM_II;
			break;
		case 4:
			ret = ReaderType.SHUTTLE;
			break;
		default:
			ret = ReaderType.UNKNOWN;
			break;
		}

		return ret;
	}

	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) 
	{
		Log.d("OK: onReceive commandID="+commandID,",cmdReturn="+getHexStringFromBytes(cmdReturn));

		isWaitingForCommandResult = false;

		// A reply that starts with 0x06 0x56 is recorded as boot loader mode and returns before
		// msrData is touched.
		if(cmdReturn.length > 1 && 0x06 == cmdReturn[0] && 0x56 == cmdReturn[1])
		{
			statusText = "Failed to send command. Attached reader is in boot loader mode. Format:<"+getHexStringFromBytes(cmdReturn)+">";
			return;
		}

		byte[] data=null;
		// In each case a first byte of 0x00 is reported as a timeout and 0x06 as success.
		switch(commandID)
		{
		case 1:		// turn on TDES
			if(cmdReturn[0] == 0x00)
			{
				statusText = "Turn on TDES timeout.";
			}
			else if(0x06 == cmdReturn[0])
			{
				statusText = "Turn on TDES Succeed.";
			}
			else
			{
				statusText = "Turn on TDES failed.";
			}
			break;
		case 2:		// turn on AES
			if(cmdReturn[0] == 0x00)
			{
				statusText = "Turn on AES timeout.";
			}
			else if(0x06 == cmdReturn[0])
			{
				statusText = "Turn on AES Succeed.";
			}
			else
			{
				statusText = "Turn on AES failed.";
			}
			break;
		case 3:		// get firmware version
			if(cmdReturn[0] == 0x00)
			{
				statusText = "Get Version timeout.";
			}
			else if(0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length-2])
			{
				statusText = null;
				// Takes the payload between the two-byte header and the last two bytes; for
				// example, a 10-byte reply yields the 6 bytes at indexes 2 to 7.
				data = new byte[cmdReturn.length -4];
				System.arraycopy(cmdReturn, 2, data, 0, cmdReturn.length-4);
				statusText = "Get Version:"+new String(data);
			}
			else
			{
				statusText = "Get Version failed, Error Format:<"+getHexStringFromBytes(cmdReturn)+">";
			}
			break;
		case 4:		// get setting
			if(cmdReturn[0] == 0x00)
			{
				statusText = "Get Setting timeout.";
			}
			else if(0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length-2])
			{
				data = new byte[cmdReturn.length -4];
				System.arraycopy(cmdReturn, 2, data, 0, cmdReturn.length-4);
				statusText = "Get Setting:"+getHexStringFromBytes(data);
			}
			else
			{
				statusText = "Get Setting failed, Error Format:<"+getHexStringFromBytes(cmdReturn)+">";
			}
			break;
		case 7:		// get serial number
			if(cmdReturn[0] == 0x00)
			{
				statusText = "Get Serial Number timeout.";
			}
			else if(0x06 == cmdReturn[0] && 0x02 == cmdReturn[1] && 0x03 == cmdReturn[cmdReturn.length-2])
			{
				statusText = null;
				data = new byte[cmdReturn.length -4];
				System.arraycopy(cmdReturn, 2, data, 0, cmdReturn.length-4);
				statusText = "Get Serial Number:"+new String(data);
			}
			else
			{
				statusText = "Get Serial Number failed, Error Format:<"+getHexStringFromBytes(cmdReturn)+">";
			}
			break;
		case 8:		// get next KSN
			if(cmdReturn[0] == 0x00)
			{
				statusText = "Get Next KSN timeout.";
			}
			else if(0x06 == cmdReturn[0])
			{
				statusText = "Get Next KSN Succeed.";
			}
			else
			{
				statusText = "Get Next KSN failed.";
			}

			break;
		case 16:	// clear buffer
			if(cmdReturn[0] == 0x00)
			{
				statusText = "Clear Buffer timeout.";
			}
			else if(0x06 == cmdReturn[0])
			{
				statusText = "Clear Buffer Succeed.";
			}
			else if(0x15 == cmdReturn[0])
			{
				statusText = "Clear Buffer failed.";
			}
			else
			{
				statusText = "Clear Buffer, Error Format:<"+getHexStringFromBytes(cmdReturn)+">";
			}
			break;
		case 17:	// get attached reader
			// The first reply byte is read as the reader code; the early return clears msrData
			// instead of copying the reply into it.
			statusText = "Attached Reader:\n   "+ getReaderName(getAttachedReaderType(cmdReturn[0]));
			msrData = null;
			return;
		default:
			break;
		}


		// All other command IDs, unknown ones included, end with a full copy of the reply in
		// msrData.
		msrData = null;
		msrData = new byte[cmdReturn.length];
		System.arraycopy(cmdReturn, 0, msrData, 0, cmdReturn.length);	
	}

	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) 
	{
		Log.d("OK: AutoConfigCompleted", "A profile has been found, trying to connect...");
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int progressValue) 
	{
		Log.d("OK: AutoConfigProgress", "v = "+progressValue);

		statusText = "Searching the configuration automatically, "+progressValue + "% finished.(" + getTimeInfo(beginTime) + ")";
		msrData = null;
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int progressValue, double timeValue, String waveName) 
	{
		// The field starts empty rather than null, so until a disconnect nulls it, each entry is
		// appended on a new line.
		if(strProgressInfo == null)
		{
			strProgressInfo = "("+waveName+") <"+progressValue+"%>,Result="+Common.getDoubleValue(timeValue);
		}
		else
		{
			strProgressInfo += "\n("+waveName+") <"+progressValue+"%>,Result="+Common.getDoubleValue(timeValue);
		}
		Log.d("**__@__**", "demo = "+strProgressInfo);
	}

	/*--------------------------------*/
	/*---------	helper functions	---------*/
	/*--------------------------------*/
	
	private String getHexStringFromBytes(byte[] data)
	{
		// An empty array gives null rather than an empty string.
		if (data.length <= 0) 
		{
			return null;
		}

		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < data.length; i++)
		{           
			// Masking with 0xFF stops sign extension, so (byte)0xA1 gives "a1" and not "ffffffa1";
			// single digits are zero-padded, so {0x06, 0xA1} becomes "06a1".
			String hex = Integer.toHexString(data[i] & 0xFF);
			if(hex.length() == 1)
			{    
				hex = '0' + hex;
			}                               
			sb.append(hex);    
		}

		return sb.toString();
	}

	public byte[] getBytesFromHexString(String src)
	{
		// Odd-length input returns null, and so does any pair that fails to parse as hex; "06a1"
		// gives {0x06, (byte)0xA1}.
		if(src.length() % 2 == 1) return null;

		byte[] ret = new byte[src.length()/2];

		try
		{
			for(int i=0;i<src.length()/2;i++)
			{
				ret[i] = (byte)Integer.parseInt(src.substring(i*2,(i+1)*2),16);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return ret;
	}

	private boolean isFileExist(String filePath)
	{
		if(filePath==null) return false;

		File fFile = new File(filePath);
		return (fFile.exists());
	}

	private long getCurrentTime()
	{
		return System.currentTimeMillis();
	}

	private String getTimeInfo(long androidTime)
	{
		long currentTime = getCurrentTime();
		// Whole seconds; the fraction is dropped by integer division.
		long div = (currentTime-androidTime)/1000;

		return div/3600+":"+(div/60)%60+":"+div%60;
	}

	private String getTimeInfoMs(long androidTime)
	{
		long currentTime = getCurrentTime();
		float div = (currentTime-androidTime)/1000.0f;

		return String.format("%03f", div);
	}


	private String getConfigurationFileFromRaw()
	{
		return getXMLFileFromRaw("umcfg_5_0_1.xml");
	}

	private String getXMLFileFromRaw(String configuarationFileName)
	{
		String strXmlFilePathName = null;
		try
		{
			// The same raw resource is read whatever name is passed; configuarationFileName only
			// names the private copy that is written.
			InputStream fin = getResources().openRawResource(com.cytario.prontoforms.R.raw.umcfg_5_0_1);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			IOUtils.closeQuietly(fin);

			// The old copy is deleted first, so each new dialog writes a fresh file.
			getActivity().deleteFile(configuarationFileName);
			FileOutputStream fout = getActivity().openFileOutput(configuarationFileName, Context.MODE_PRIVATE);
			fout.write(buffer);
			IOUtils.closeQuietly(fout);

			File storagePath = getActivity().getFilesDir();
			// The folder is rebuilt from the files directory's parent and name, which is the
			// directory openFileOutput writes into.
			String strFolder = storagePath.getParent() + File.separator + storagePath.getName();  

			strXmlFilePathName = strFolder + File.separator + "umcfg_5_0_1.xml";

		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return strXmlFilePathName;
	}

	private void getReadyToScan()
	{
		// Does nothing when there is no reader or a command result is awaited.
		if(theUniMagReader == null || isWaitingForCommandResult) return;

		if (theUniMagReader.startSwipeCard()) Log.d("OK: ", "startSwipeCard");
		else Log.d("ERR: ", "cannot startSwipeCard" );
	}

	private void updateAlertDialogMessage(final String msg)
	{
		// The message change runs on the UI thread, where the dialog's views must be touched.
		getActivity().runOnUiThread(new Runnable() {
		    public void run() 
		    {
		        dialog.setMessage(msg);
		    }
		});

	}

	private class LoadMagReaderConfigTask extends AsyncTask<uniMagReader, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(uniMagReader... params) 
		{
			// Loads the reader's XML configuration on a background thread; with no reader passed
			// it yields false, and since no onPostExecute exists the Boolean is not used.
			return ((params.length > 0) ? params[0].loadingConfigurationXMLFile(true) : false);
		}
	}
	
	@Override
	public void onReceiveMsgUpdateFirmwareProgress(int arg0) 
	{
		LogUtils.log(LaunchMagStripeDialog.class, Level.DEBUG,"Demo Info >>>>> UpdateFirmwareProgress: v = "+arg0);
		LogUtils.log(LaunchMagStripeDialog.class, Level.DEBUG,"Updating firmware, "+arg0 + "% finished.");
	}

	@Override
	public void onReceiveMsgUpdateFirmwareResult(int result) 
	{
		// Codes 301 to 309 set the status text, and any other code leaves it unchanged.
		isWaitingForCommandResult = false;

		switch(result)
		{
		case 301:
			statusText = "Update firmware succeed.";
			break;
		case 302:
			statusText = "Update firmware failed, cannot enter boot load mode.";
			break;
		case 303:
			statusText = "Update firmware failed, cannot download block data.";
			break;
		case 304:
			statusText = "Update firmware failed, cannot end download block.";
			break;
		case 305:
			statusText = "Update firmware timeout.";
			break;
		case 306:
			statusText = "Update firmware failed, need to set BIN file first";
			break;
		case 307:
			statusText = "Update firmware failed, need to get challenge first.";
			break;
		case 308:
			statusText = "Update firmware failed, need input 8 bytes data.";
			break;
		case 309:
			statusText = "Update firmware failed, need input 24 bytes data.";
			break;
		}

		
		Log.d("Demo Info >>>>> UpdateFirmwareResult", "v = "+result);
		
		
		msrData = null;


	}

	@Override
	public void onReceiveMsgChallengeResult(int result, byte[] atr)
	{
	}

	@Override
	public void onReceiveMsgSDCardDFailed(String arg0) 
	{
	}

	@Override
	public void onReceiveMsgToCalibrateReader()
	{
		// A calibration request is only logged here.
		LogUtils.log(LaunchMagStripeDialog.class, Level.DEBUG, "Magnetic Read needs to be Calibrated");
	}
}
