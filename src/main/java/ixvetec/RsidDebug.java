/*
 * Runs an RSID tune at the PAL clock for ten one-second slices, printing the program counter, SID
 * write count and NMI edge count after each slice.
 */
package ixvetec;

import java.nio.file.Paths;

import jemu.core.device.sound.SID;

public class RsidDebug {
    public static void main(String[] args) throws Exception{
        RsidMachine machine=new RsidMachine(Conversion.inspect(Paths.get("SID/Tristar_Boulder.sid")),SID.PAL_CLOCK,1);
        for(int frame=0;frame<10;frame++){
            long end=machine.cycles+SID.PAL_CLOCK;
            while(machine.cycles<end) machine.step();
            System.out.printf("pc=%04x sid=%d nmi=%d\n",machine.cpu.getPC(),machine.sidWrites,machine.nmiEdges);
        }
    }
}
