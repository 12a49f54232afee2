/*
 * Holds a guide update's status, payload and two counters, and turns the status into a short
 * label.
 */
package tv.clear.player;

import java.io.Serializable;
import java.util.Locale;

public final class GuideUpdateStatus{
	public GuideUpdateStatus(String s,Serializable e,long downloaded,long total){status=s;payload=e;this.downloaded=downloaded;this.remaining=total;}
	/**
	 * downloading shows the downloaded bytes in MiB with one decimal, so 5,242,880 gives 5.0 MB;
	 * importing reuses downloaded as a programme count with digit grouping.
	 */
	public String getStatusText(){String message;switch((String)status){case "downloading":message=String.format(Locale.ROOT,"Downloading · %.1f MB",downloaded/1_048_576d);break;case "importing":message=String.format(Locale.ROOT,"Importing · %,d programmes",downloaded);break;
		// Any status not listed falls back to Saved guide.
		case "queued":message="Queued";break;case "ready":message="Guide updated";break;case "interrupted":message="Interrupted · Retry available";break;case "error":message="Update failed · Retry available";break;default:message="Saved guide";}return message;}
	public boolean isPending(){String s=(String)status;return s.equals("queued")||s.equals("downloading")||s.equals("importing");}
	public GuideUpdateStatus(long position,int length){androidx.media3.common.util.Assertions.checkState(status==null);downloaded=position;remaining=position+length;}

	public long remaining,downloaded;public Object payload,status;public GuideUpdateStatus(){}
}
