/*
 * Holds a guide update's status, endpoint and two counters, and turns the status into a short
 * label. It also implements y1.g_2 through b, d and f, which read and rewrite the same counters.
 */
package tv.clear.player;

import java.io.Serializable;
import java.util.Locale;

public final class GuideUpdateStatus implements y1.g_2{
	public GuideUpdateStatus(String s,Serializable e,long downloaded,long total){status=s;endpoint=e;this.downloaded=downloaded;this.total=total;}
	/**
	 * downloading shows the downloaded bytes in MiB with one decimal, so 5,242,880 gives 5.0 MB;
	 * importing reuses downloaded as a programme count with digit grouping.
	 */
	public String statusLabel(){String message;switch((String)status){case "downloading":message=String.format(Locale.ROOT,"Downloading · %.1f MB",downloaded/1_048_576d);break;case "importing":message=String.format(Locale.ROOT,"Importing · %,d programmes",downloaded);break;
		// Any status not listed falls back to Saved guide.
		case "queued":message="Queued";break;case "ready":message="Guide updated";break;case "interrupted":message="Interrupted · Retry available";break;case "error":message="Update failed · Retry available";break;default:message="Saved guide";}return message;}
	public boolean isInProgress(){String s=(String)status;return s.equals("queued")||s.equals("downloading")||s.equals("importing");}
	/**
	 * One-shot: a non-negative total is cleared to -1 and returned as -(total+2), so 10 gives -12,
	 * and every later call returns -1.
	 */
	@Override public long b(d1.o_2 input){long pending=total;if(pending>=0){total=-1;return -(pending+2);}return -1;}
	@Override public d1.a0_2 d(){android.support.v4.media.session.b_2.w(downloaded != -1);return new d1.s_2(0, downloaded, (d1.t_2)status);}
	/**
	 * total becomes the element of endpoint's M array at the index that f0.p0_2.f returns for a.
	 */
	@Override public void f(long a){long[] points=(long[])((o2.v_2)endpoint).M;total=points[f0.p0_2.f(points,a,true)];}
	public GuideUpdateStatus(long position,int length){android.support.v4.media.session.b_2.w(status==null);downloaded=position;total=position+length;}

	public long total,downloaded;public Object endpoint,status;public GuideUpdateStatus(){}
}
