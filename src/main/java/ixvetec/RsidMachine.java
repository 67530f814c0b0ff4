/*
 * Emulates enough of a C64 around the 6502 to run RSID tunes that drive themselves from
 * interrupts: two CIAs, a VIC raster counter with its interrupt, and the $01 banking byte that
 * decides whether I/O is visible. The CPU's cycle device calls tick() on every cycle, which
 * advances the CIAs, the raster position and the SID, then recomputes the interrupt lines. Callers
 * drive the machine by calling step() repeatedly; the constructor has already pointed PC at the
 * init routine.
 */
package ixvetec;

import java.io.IOException;

import jemu.core.cpu.MC6502;
import jemu.core.device.Device;
import jemu.core.device.io.M6526;
import jemu.system.c64.SIDFile;

final class RsidMachine extends Conversion.Memory {
    final MC6502 cpu;
    final M6526 cia1=new M6526(), cia2=new M6526();
    /**
     * Last seen levels of the CIA lines, and whether NMI is held, used for edge detection.
     */
    boolean cia1Line, cia2Line, nmiAsserted;
    long cycles, sidWrites, nmiEdges;
    TristarSoftSynth softwareVoices;
    int rasterCycle, rasterLine, rasterCompare, vicFlags, vicMask;
    final int lineCycles,lines;

    RsidMachine(SIDFile file,int speed,int song) throws IOException{
        super(speed,((file.getFlags()>>4)&3)!=1);
        if((file.getFlags()&2)!=0) throw new IOException("BASIC RSID requires C64 BASIC/KERNAL ROM boot, which is not supported.");
        if(file.getEndAddress()>65536) throw new IOException("SID payload exceeds C64 memory.");
        System.arraycopy(file.getData(),0,ram,file.getLoadAddress(),file.getDataLength());
        cpu=new MC6502(speed); cpu.setMemoryDevice(this);
        cia1.setInterruptDevice(new Device("CIA1 IRQ"){public void setInterrupt(int irq){cia1Line=true;updateIrq();} public void clearInterrupt(int irq){cia1Line=false;updateIrq();}},1);
        cia2.setInterruptDevice(new Device("CIA2 NMI"){public void setInterrupt(int irq){cia2Line=true;updateIrq();} public void clearInterrupt(int irq){cia2Line=false;updateIrq();}},1);
        cpu.setCycleDevice(new Device("RSID clock"){public void cycle(){tick();}});
        cpu.setA(song-1); cpu.setX(0); cpu.setY(0); cpu.setSP(0xFD); cpu.setFlags(0x34); cpu.setPC(file.getInitAddress()==0?file.getLoadAddress():file.getInitAddress());
        final boolean ntsc=((file.getFlags()>>2)&3)==2; lineCycles=ntsc?65:63; lines=ntsc?263:312;
    }

    byte[] sample(){
        if(softwareVoices==null) return super.sample();
        // With software voices attached, their output replaces the chips' output and passes
        // through the selector when one is set.
        final byte[] frame=softwareVoices.sample(this); return selector==null ? frame : selector.select(frame,frame);
    }
    /**
     * I/O appears at $D000 only when bit 2 of $01 is set and its low two bits are not both zero.
     */
    boolean ioVisible(){ return (ram[1]&4)!=0 && (ram[1]&3)!=0; }
    public int readByte(int address){
        final int a=address&65535;
        // Reads that would hit BASIC or KERNAL ROM under the current $01 value fail, because no
        // ROM image is loaded.
        if((a>=0xE000 && (ram[1]&2)!=0) || (a>=0xA000&&a<0xC000 && (ram[1]&3)==3)) throw new IllegalStateException(String.format("RSID requires unavailable C64 ROM at $%04X.",a));
        if(!ioVisible()) return ram[a]&255;
        if(a>=0xDC00&&a<=0xDCFF) return cia1.readPort(a&15);
        if(a>=0xDD00&&a<=0xDDFF) return cia2.readPort(a&15);
        if(a>=0xD000&&a<0xD400)switch(a&63){case 17:return ram[0xD011]&0x7F|(rasterLine&256)>>1;case 18:return rasterLine&255;case 25:return vicFlags|((vicFlags&vicMask)!=0?128:0);case 26:return vicMask;default:return ram[0xD000+(a&63)]&255;}
        return super.readByte(a);
    }
    public int writeByte(int address,int value){
        final int a=address&65535,v=value&255;
        if(ioVisible()){
            if(a>=0xDC00&&a<=0xDCFF){cia1.writePort(a&15,v);return v;}
            if(a>=0xDD00&&a<=0xDDFF){cia2.writePort(a&15,v);return v;}
            // Writing $D019 clears the flag bits that are written, which acknowledges the raster
            // interrupt; $D011 bit 7 and $D012 form the 9-bit compare line.
            if(a>=0xD000&&a<0xD400){final int r=a&63; if(r==17)rasterCompare=rasterCompare&255|(v&128)<<1; if(r==18)rasterCompare=rasterCompare&256|v; if(r==25)vicFlags&=~(v&15); if(r==26)vicMask=v&15; store(0xD000+r,v); updateIrq(); return v;}
            if(a>=0xD400&&a<0xD800){sidWrites++;return super.writeByte(a,v);}
        }
        store(a,v); return v;
    }
    /**
     * IRQ is level-sensitive and follows CIA1 or any enabled VIC flag; NMI fires only on CIA2's
     * rising edge, counted in nmiEdges.
     */
    void updateIrq(){ if(cia1Line||(vicFlags&vicMask)!=0) cpu.setIRQ(1); else cpu.clearIRQ(1); if(cia2Line&&!nmiAsserted){cpu.triggerNMI();nmiEdges++;} if(!cia2Line&&nmiAsserted)cpu.releaseNMI(); nmiAsserted=cia2Line; }

    /**
     * A step that adds no cycles throws, so the caller's loop cannot spin forever.
     */
    void step()throws InterruptedException{ if(Thread.currentThread().isInterrupted()) throw new InterruptedException(); long before=cpu.getCycles(); cpu.step(); if((int)(cpu.getCycles()-before)<=0) throw new IllegalStateException("RSID CPU stopped making progress."); }
    /**
     * A raster match sets VIC flag bit 0 at the start of the line; in PAL timing the count wraps
     * after 312 lines of 63 cycles.
     */
    void tick(){ cycles++; cia1.cycle(); cia2.cycle(); rasterCycle++; if(rasterCycle>=lineCycles){rasterCycle=0;rasterLine=(rasterLine+1)%lines;if(rasterLine==rasterCompare)vicFlags|=1;} updateIrq(); super.advance(1); }
}
