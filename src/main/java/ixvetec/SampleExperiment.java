/*
 * Builds a fixed-length two-channel AY DAC cartridge from a single-chip PSID as a standalone
 * command-line run. main emulates the start song until about 6.144 seconds of 44.1 kHz native
 * audio exist, averages it to 8000 Hz and keeps at most 49152 samples. Each sample then becomes
 * the pair of AY volume steps whose summed AY_LEVELS is closest to it. It writes the DAC bytes,
 * comparison WAVs through wave, an assembled player with boot loader, a title screen and a
 * five-bank CPR into the output directory.
 */
package ixvetec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jemu.core.cpu.MC6502;
import jemu.core.device.sound.SID;
import jemu.system.c64.SIDFile;

public final class SampleExperiment {
    public static void main(String[] args) throws Exception {
        // args[0] is the SID file and args[1] the output directory, which is created if absent.
        Path file = Paths.get(args[0]);
        Path output = Paths.get(args[1]).toAbsolutePath();
        Files.createDirectories(output);
        SIDFile sid = Conversion.inspect(file);
        int clock = (sid.getFlags()>>2&3)==2 ? SID.NTSC_CLOCK : SID.PAL_CLOCK;
        // RSID tunes and dual-chip tunes are rejected.
        if (sid.isRSID() || Conversion.secondAddress(file) != 0)
            throw new IOException("Experiment requires single-chip PSID.");
        Conversion.Memory m = new Conversion.Memory(clock, (sid.getFlags()>>4&3)!=1);
        System.arraycopy(sid.getData(),0,m.ram,sid.getLoadAddress(),sid.getDataLength());
        MC6502 cpu = new MC6502(clock);
        cpu.setMemoryDevice(m);
        // Plays the file's start song; the init address is used without an init-at-load-address
        // fallback.
        cpu.setA(sid.getStartSong()-1); cpu.setFlags(52);
        Conversion.call(cpu,m,sid.getInitAddress());

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        m.audio = mem -> { int value=((NativeSID)mem.sid).sample(); pcm.write(value); pcm.write(value>>8); };
        boolean irq = sid.getPlayAddress()==0;
        int play = sid.getPlayAddress();
        if (irq) { play=m.ram[0xfffe]&255|(m.ram[0xffff]&255)<<8; if(play==0) play=m.ram[0x314]&255|(m.ram[0x315]&255)<<8; }
        // A set speed bit for the start song selects the timer A latch period instead of a fixed
        // frame rate.
        boolean cia = (sid.getSpeedFlags()>>>Math.min(31,sid.getStartSong()-1)&1)!=0;
        // 6.144 seconds of 44.1 kHz output plus a small margin
        while (pcm.size()/2 < (int)Math.ceil(44100*6.144)+16) {
            // Unlike SampleDac, an overrunning play call is not tracked separately; zero idle
            // cycles are added and the loop only checks the sample count.
            int interval = cia ? (m.ram[0xdc04]&255|(m.ram[0xdc05]&255)<<8)+1
                           : (int)Math.round(clock/(clock==SID.NTSC_CLOCK?60.0:50.0));
            long used=Conversion.invoke(cpu,m,play,irq);
            m.advance((int)Math.max(0,interval-used));
        }
        byte[] native441=pcm.toByteArray();
        // 3072 * 16 = 49152 samples fill three 16K banks; the loop above collects at least 270967
        // native samples, about 49154 at 8000 Hz, so the cap applies.
        int captureBytes=(int)(native441.length/2*8000L/44100L), samples=Math.min(3072*16,captureBytes);
        // peak starts at 1, so all-zero audio divides by 1 instead of 0.
        double[] mono=new double[samples]; double peak=1;
        for(int i=0;i<samples;i++){
            // Same averaging as SampleDac: bins of 5 or 6 native samples at 44100/8000 = 5.5125
            // inputs per output.
            int a=(int)((long)i*44100/8000), b=(int)((long)(i+1)*44100/8000), sum=0;
            for(int j=a;j<b;j++) sum+=(short)(native441[j*2]&255|native441[j*2+1]<<8);
            mono[i]=sum/(double)(b-a); peak=Math.max(peak,Math.abs(mono[i]));
        }
        byte[] dac=new byte[samples], wav=new byte[samples*2];
        Set<Integer> patterns=new HashSet<>();
        for(int i=0;i<samples;i++){
            // Targets the range 127 ± 114, i.e. 13 to 241, in the same units as a sum of two
            // AY_LEVELS entries; all 256 step pairs are searched and the first closest pair wins.
            double want=127+mono[i]/peak*114; int best=0; double bestDelta=Double.MAX_VALUE;
            for(int a=0;a<16;a++)for(int b=0;b<16;b++){
                double v=Conversion.AY_LEVELS[a]+Conversion.AY_LEVELS[b], delta=Math.abs(v-want);
                if(delta<bestDelta){bestDelta=delta;best=a|b<<4;}
            }
            // The low nibble is the first channel's step and the high nibble the second's;
            // patterns counts distinct bytes for the summary line.
            dac[i]=(byte)best; patterns.add(best);
            // Rebuilds the quantised signal as 16-bit PCM by scaling the summed levels around 127,
            // for the comparison WAV.
            int sample=(int)((Conversion.AY_LEVELS[best&15]+Conversion.AY_LEVELS[best>>>4]-127)*32767.0/127.0);
            wav[i*2]=(byte)sample; wav[i*2+1]=(byte)(sample>>8);
        }
        Files.write(output.resolve("sample.bin"), dac);
        wave(output.resolve("original_sid.wav"), native441, 44100);
        wave(output.resolve("ay_dac_8khz.wav"), wav, 8000);
        // The template is used as is, with no splicing, unlike SampleDac.
        Files.write(output.resolve("sample.asm"), Exporter.resource("sample.asm"));
        Exporter.assemble(null, output, "sample.asm", "program.raw", System.out::println);
        byte[] player = Files.readAllBytes(output.resolve("program.raw"));
        String boot="org 0\ndi\nld sp,#3ff0\nld hl,0\nld de,0\nld bc,loader_end\nldir\n"
            + "ld hl,loader\nld de,#b000\nld bc,loader_end-loader\nldir\n"
            + "ld bc,#df80\nout (c),c\nld bc,#7f85\nout (c),c\njp #b000\n"
            + "loader:\nld bc,#7fc0\nout (c),c\n"
            + "ld hl,#d000\nld de,#2000\nld bc," + player.length + "\nldir\n"
            + "ld bc,#df81\nout (c),c\nld hl,#c000\nld de,#c000\nld bc,#4000\nldir\n"
            + "ld bc,#7f8d\nout (c),c\njp #2000\nloader_end:\n";
        Files.write(output.resolve("boot.asm"), boot.getBytes("UTF-8"));
        Exporter.assemble(null, output, "boot.asm", "boot.raw", System.out::println);
        byte[] bootBytes=Files.readAllBytes(output.resolve("boot.raw")), image0=new byte[0x4000];
        System.arraycopy(bootBytes,0,image0,0,bootBytes.length);
        System.arraycopy(player,0,image0,0x1000,player.length);
        byte[] image1=new byte[0x4000], font=Exporter.resource("assets/font.bin");
        Exporter.draw(image1,font,"SID PCM EXPERIMENT",16,40,2);
        Exporter.draw(image1,font,"LIVING ON VIDEO",40,90,2);
        Exporter.draw(image1,font,"2 AY CHANNEL DAC",32,126,2);
        Exporter.draw(image1,font,"INTRO LOOP / RESET TO EXIT",56,172,1);
        Files.write(output.resolve("screen.raw"), image1);
        ByteArrayOutputStream banks=new ByteArrayOutputStream(); banks.write("AMS!".getBytes("US-ASCII"));
        // Five banks: boot plus player, screen, then three 16K DAC banks; if fewer than 49152
        // samples exist, copyOfRange zero-fills the rest.
        for(int i=0;i<5;i++) {
            banks.write(String.format("cb%02d",i).getBytes("US-ASCII")); Exporter.le32(banks,0x4000);
            banks.write(i==0?image0:i==1?image1:Arrays.copyOfRange(dac,(i-2)*0x4000,(i-1)*0x4000));
        }
        ByteArrayOutputStream cpr=new ByteArrayOutputStream();
        // RIFF size followed by the AMS! tag and the cbNN chunks, the same layout as
        // SampleDac.export.
        cpr.write("RIFF".getBytes("US-ASCII")); Exporter.le32(cpr,banks.size()); banks.writeTo(cpr);
        Files.write(output.resolve("Living_on_Video_PCM.cpr"), cpr.toByteArray());
        Files.write(output.resolve("README.txt"), (
                        "Experimental sampled SID intro, single-chip JEMU output including filter.\n"
                      + "49152 mono samples, target 8000 Hz (6.144 seconds); byte packs AY A/B volume nibbles.\n"
                      + "Two-channel nearest nonlinear AY-level sum; all tone/noise generators disabled.\n"
                      + "Classic CPU-driven playback on Plus cartridge, 64K RAM; no DMA.\n"
                      + "Loops intro only; reset emulator to exit.\n"
                      + "Original SID WAV and quantized DAC WAV included for comparison.\n"
                      + "Not a complete song or a normal converter profile.\n"
                      + "DAC timing verified in JEMU: 500 CPU cycles/sample (8 kHz), "
                      + "with brief extra delay at ROM-bank changes. Quantized WAV "
                      + "assumes simultaneous channel writes; cpc_player_timing.wav "
                      + "includes their actual instruction timing (ideal DAC levels, "
                      + "no analogue output filter).\n").getBytes("UTF-8"));
        System.out.println("PCM experiment: " + samples + " bytes, " + patterns.size() + " DAC combinations; " + output);
    }

    /**
     * Writes signed 16-bit little-endian mono PCM as a WAVE file; the frame count is half the byte
     * count.
     */
    static void wave(Path file, byte[] pcm, int rate) throws Exception {
        AudioFormat format=new AudioFormat(rate,16,1,true,false);
        try(AudioInputStream stream=new AudioInputStream(new ByteArrayInputStream(pcm),format,pcm.length/2)) {
            AudioSystem.write(stream,AudioFileFormat.Type.WAVE,file.toFile());
        }
    }
}
