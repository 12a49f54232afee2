/*
 * One XMLTV programme as the guide import collects it: title holds the channel id and category
 * the programme title (the order insertProgramme reads them in), with start and end in epoch
 * milliseconds; a programme without a stop time is kept open until the next one on its channel.
 */
package tv.clear.player;

public final class ProgramSpan {
    public String title;
    public String category;
    public long startMillis;
    public long endMillis;
}
