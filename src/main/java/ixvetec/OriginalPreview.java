/*
 * Plays a SID tune on a background thread by running the emulated 6502 and SID chips, and streams
 * the sound to the sound card, optionally feeding three chosen voices to a ChannelDisplay. play()
 * builds the memory and CPU, runs init, then loops one player frame at a time. Each sample arrives
 * through the memory's audio callback, which packs it into a PCM buffer. A generation counter ties
 * each thread to one play() call: stop() increments it, and an old thread that sees a changed
 * value quits quietly.
 */
package ixvetec;

import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import jemu.core.cpu.MC6502;
import jemu.core.device.sound.SID;
import jemu.system.c64.SIDFile;

public final class OriginalPreview {
    ChannelDisplay display;
    /**
     * Voice indices run from 0 to 5: 0-2 are the first chip's voices and 3-5 the second's; play()
     * copies the array so one run keeps its choice.
     */
    private volatile int[] selected={0,1,2};
    private volatile boolean playing;
    private volatile SourceDataLine line;
    private Thread thread;
    private volatile int generation;
    private volatile double gain=.8;

    public void setDisplay(ChannelDisplay value){ display=value; }
    public void setVoices(int[] value){ selected=value.clone(); }
    /**
     * Index 4 reads voice 1 of the second chip; with no second chip the voice is silent (0).
     */
    private static double voice(Conversion.Memory m,int i){
        Conversion.Memory target=i<3 ? m : m.second; return target==null ? 0 : ((NativeSID)target.sid).voiceSample(i%3);
    }
    public void setGain(double value){ gain=Math.max(0,Math.min(1,value)); }
    public boolean isPlaying(){ return playing; }

    /**
     * Bumping generation first makes the running thread's checks fail before its line is closed.
     */
    public synchronized void stop(){
        generation++; playing=false; if(display!=null) display.clear();
        if(thread!=null) thread.interrupt();
        if(line!=null){ line.stop(); line.close(); line=null; }
    }

    public synchronized void play(final Path sid,final int song,final Consumer<String> onError){
        stop(); final int g=generation; final int[] voices=selected.clone(); playing=true;
        if(display!=null){
            final String[] labels=new String[3];
            for(int i=0;i<3;i++) labels[i]="SID "+(voices[i]/3+1)+" / "+(char)('A'+voices[i]%3)+" (pre-filter)";
            display.labels(labels); display.active=true;
        }
        thread=new Thread(() -> {
            SourceDataLine out=null;
            try{
                final SIDFile file=Conversion.inspect(sid);
                final boolean ntsc=((file.getFlags()>>2)&3)==2;
                final int speed=ntsc ? SID.NTSC_CLOCK : SID.PAL_CLOCK;
                if(file.isRSID() && Conversion.secondAddress(sid)!=0) throw new Exception("Dual-chip RSID is not supported yet.");
                final Conversion.Memory memory=file.isRSID() ? new RsidMachine(file,speed,song) : new Conversion.Memory(speed,((file.getFlags()>>4)&3)!=1);
                System.arraycopy(file.getData(),0,memory.ram,file.getLoadAddress(),file.getDataLength());
                final int second=Conversion.secondAddress(sid);
                if(second!=0){ memory.second=new Conversion.Memory(speed,Conversion.secondModern(file)); memory.secondAddress=second; }
                // A holds the zero-based song number for the init routine.
                final MC6502 cpu=file.isRSID() ? ((RsidMachine)memory).cpu : new MC6502(speed); cpu.setMemoryDevice(memory); cpu.setA(song-1); cpu.setX(0); cpu.setY(0); cpu.setFlags(0x34);
                if(!file.isRSID()) Conversion.call(cpu,memory,file.getInitAddress()==0 ? file.getLoadAddress() : file.getInitAddress());
                final boolean irq=!file.isRSID()&&file.getPlayAddress()==0; int play=file.getPlayAddress();
                if(irq){
                    // With no play address, the player is found through the IRQ vector at $FFFE,
                    // falling back to the vector at $0314.
                    play=(memory.ram[0xFFFE]&0xFF)|(memory.ram[0xFFFF]&0xFF) << 8;
                    if(play==0) play=(memory.ram[0x314]&0xFF)|(memory.ram[0x315]&0xFF) << 8;
                    if(play==0) throw new Exception("No IRQ handler installed.");
                }
                final AudioFormat format=new AudioFormat(44100,16,2,true,false);
                // 7056 bytes of 4-byte stereo frames hold 1764 frames, 40 ms at 44100 Hz. If
                // stop() ran while the line was opening, returning lets finally close it.
                out=AudioSystem.getSourceDataLine(format); out.open(format,7056); if(g!=generation) return; line=out; out.start();
                final SourceDataLine active=out; final byte[] pcm=new byte[3528]; final int[] used={0};
                memory.audio=target -> {
                    if(Thread.currentThread().isInterrupted()||g!=generation) throw new CancellationException();
                    if(display!=null) display.sample(voice(target,voices[0]),voice(target,voices[1]),voice(target,voices[2]));
                    final int l=((NativeSID)target.sid).sample(); final int r=target.second==null ? l : ((NativeSID)target.second.sid).sample();
                    final int outLeft=(int)Math.round(l*gain); final int outRight=(int)Math.round(r*gain);
                    // Packs signed 16-bit little-endian samples, left then right; the 3528-byte
                    // buffer is written once every 882 frames.
                    pcm[used[0]]=(byte)outLeft; pcm[used[0]+1]=(byte)(outLeft>>8); pcm[used[0]+2]=(byte)outRight; pcm[used[0]+3]=(byte)(outRight>>8); used[0]+=4;
                    if(used[0]==pcm.length){ active.write(pcm,0,pcm.length); used[0]=0; }
                };
                // Bit song-1 of the speed flags, capped at bit 31, selects CIA-timer pacing.
                final int speedBit=Math.min(31,song-1); final boolean timer=((file.getSpeedFlags()>>>speedBit)&1)!=0;
                while(playing&&g==generation&&!Thread.currentThread().isInterrupted()){
                    // A frame lasts the CIA timer A latch plus one in cycles, or else one video
                    // frame (985248/50 rounds to 19705). Cycles spent in the play routine are
                    // subtracted, and the rest, never negative, are run on the chips.
                    if(file.isRSID()) ((RsidMachine)memory).step(); else memory.advance((int)Math.max(0,(timer?(((memory.ram[0xDC04]&0xFF)|((memory.ram[0xDC05]&0xFF)<<8))+1):(int)Math.round(speed/(ntsc?60.:50.)))-Conversion.invoke(cpu,memory,play,irq)));
                }
            }catch(Exception ex){ if(playing&&g==generation) onError.accept("Original SID: "+ex.getMessage()); } finally { if(out!=null){ out.stop(); out.close(); } if(g==generation){ playing=false; if(display!=null) display.clear(); } }
        },"JEMU original SID preview"); thread.setDaemon(true); thread.start();
    }
}
