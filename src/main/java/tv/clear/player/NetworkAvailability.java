package tv.clear.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.function.BooleanSupplier;

/** Kind 0 reports whether a network is connected; any other kind whether the recording output exists. */
public final class NetworkAvailability implements BooleanSupplier { @Override public final boolean getAsBoolean(){switch(kind){case 0:try{ConnectivityManager manager=(ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);NetworkInfo info=manager==null?null:manager.getActiveNetworkInfo();return info!=null&&info.isConnected();}catch(SecurityException e){return true;}default:return((RecordingService)context).recordingOutput.exists();}}public final Context context;public final int kind; public NetworkAvailability(Context c,int k){kind=k;context=c;} }
