package jemu.core.device.io;

import static org.junit.jupiter.api.Assertions.*;

import jemu.core.device.Device;
import org.junit.jupiter.api.Test;

class M6526Test {
	int raised, cleared;

	M6526 cia() {
		M6526 cia = new M6526();
		raised = cleared = 0;
		cia.setInterruptDevice(new Device("line") {
			public void setInterrupt(int mask) { raised++; }
			public void clearInterrupt(int mask) { cleared++; }
		}, 1);
		return cia;
	}

	@Test
	void oneShotAndChainedTimerB() {
		M6526 cia = cia();
		cia.writePort(4, 9); cia.writePort(5, 0);
		cia.writePort(13, 0x81);
		cia.writePort(14, 0x19);	// start, force load, one-shot
		for (int i = 0; i < 9; i++) cia.cycle();
		assertEquals(0, raised);
		cia.cycle();			// latch 9 underflows on the tenth cycle
		assertEquals(1, raised);
		for (int i = 0; i < 30; i++) cia.cycle();
		assertEquals(0x81, cia.readPort(13));
		assertEquals(0, cia.readPort(13));	// one-shot stopped; reading ICR cleared it
		assertEquals(1, cleared);
		assertEquals(0, cia.readPort(14) & 1);

		cia = cia();
		cia.writePort(4, 1); cia.writePort(5, 0);
		cia.writePort(6, 2); cia.writePort(7, 0);
		cia.writePort(13, 0x82);	// only timer B interrupts
		cia.writePort(15, 0x51);	// B counts A underflows
		cia.writePort(14, 0x11);
		for (int i = 0; i < 5; i++) cia.cycle();	// A underflows twice
		assertEquals(0, raised);
		cia.cycle();			// third A underflow takes B past zero
		assertEquals(1, raised);
		assertEquals(0x83, cia.readPort(13));
	}
}
