/*
 * Writes one recording into a document file. On commit, a recording with too few bytes is deleted
 * and any other is renamed to the item's id with a .ts ending. Callers write through
 * openOutputStream and then call commit, which flushes, syncs and closes the stream and descriptor
 * before touching the document.
 */
package tv.clear.player;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordingSession implements WritableEntry {public final FileOutputStream s;public final RecordingService p;public final ParcelFileDescriptor d;
	public final MediaItem2 i;public Uri u;public boolean c;public long b;public final ByteCountingStream x;
	/**
	 * When appending, b starts at the channel's current position, so size also counts bytes
	 * already in the file.
	 */
	public RecordingSession(Uri uri,boolean a,FileOutputStream s,RecordingService p,MediaItem2 i,ParcelFileDescriptor d)throws IOException{this.s=s;this.p=p;this.i=i;this.d=d;u=uri;b=a?s.getChannel().position():0;x=new ByteCountingStream(this,s);}
	@Override public OutputStream openOutputStream(){return x;}
	// Fewer than 1880 bytes (ten 188-byte TS packets) are discarded instead of renamed.
	@Override public void commit()throws IOException{s.flush();s.getFD().sync();close();if(b<1880L){DocumentsContract.deleteDocument(p.getContentResolver(),u);u=null;return;}if(!DocumentUtils.queryDisplayName(p,u).equals(i.id+".ts")){Uri r=DocumentsContract.renameDocument(p.getContentResolver(),u,i.id+".ts");if(r!=null)u=r;}}
	/**
	 * u is null after a short recording has been deleted, so getPath then returns an empty
	 * string.
	 */
	@Override public String getPath(){return u==null?"":u.toString();}
	/**
	 * The c flag makes close run only once, and errors while closing the stream or descriptor are
	 * ignored, so commit still reaches the delete or rename.
	 */
	@Override public void close(){if(c)return;c=true;try{s.close();}catch(IOException e){}
		try{d.close();}catch(IOException e){}}
	@Override public boolean exists(){return true;}
	/**
	 * size reports b: with 1500 bytes commit deletes the file, while with 2000 it keeps the file
	 * and renames it if needed.
	 */
	@Override public long size(){return b;}}
