/*
 * step() alone advances the machine: it takes a pending interrupt, or idles while halted, or
 * collects DD/FD prefixes into xy and passes the opcode to main, cb or ed. Those handlers add the
 * instruction's T-states to t, and step adds t to cycles. Register, flag and memory changes go
 * through the helpers at the end, which mask values to 8 or 16 bits and send H, L and HL to IX/IY
 * while xy is set.
 */
package ixvetec;

/* Test helper: a plain Z80 (documented instructions, plain T-states without the CPC's wait-state
   rounding) so the tests can run the Z80 players the exporters assemble. Subclasses map memory and
   I/O. Decoding follows the opcode bit fields x = op>>6, y = op>>3&7, z = op&7 (p = y>>1, q = y&1);
   a DD/FD prefix swaps HL for IX/IY (H/L for their halves, (HL) for (IX+d)). Undocumented X/Y flag
   bits are only approximated: players do not test them. */
abstract class Z80Machine {
  /**
   * 8-bit registers hold 0..255 and 16-bit ones 0..0xFFFF; the helpers mask, so a subclass writing
   * these fields directly must keep those ranges.
   */
  int pc, sp, a, f, b, c, d, e, h, l, ix, iy, i, r, im;
  int a_, f_, b_, c_, d_, e_, h_, l_;
  boolean iff1, iff2, halted;
  long cycles;
  /**
   * request stays latched from interrupt() until it is taken; eiDelay, set by EI, blocks the
   * interrupt check for exactly one following step.
   */
  private boolean request, eiDelay;
  private int xy, t;   // xy: 0 = HL, 1 = IX, 2 = IY for the current instruction; t: its T-states

  /**
   * MAIN holds the base T-states of each unprefixed opcode. SZP holds the S, bit 5, bit 3, Z and
   * even-parity P/V flags of a byte, e.g. SZP[0x00] = 0x44 and SZP[0x81] = 0x84.
   */
  private static final int[] MAIN = new int[256], SZP = new int[256];
  static {
    int[] edges = {
      4,10,7,6,4,4,7,4, 4,11,7,6,4,4,7,4,  8,10,7,6,4,4,7,4, 12,11,7,6,4,4,7,4,
      7,10,16,6,4,4,7,4, 7,11,16,6,4,4,7,4, 7,10,13,6,11,11,10,4, 7,11,13,6,4,4,7,4,
      5,10,10,10,10,11,7,11, 5,10,10,0,10,17,7,11, 5,10,10,11,10,11,7,11, 5,4,10,11,10,0,7,11,
      5,10,10,19,10,11,7,11, 5,4,10,4,10,0,7,11,  5,10,10,4,10,11,7,11, 5,6,10,4,10,0,7,11 };
    for (int op = 0; op < 256; op++) {
      // The LD and ALU blocks from 0x40 to 0xBF are computed: 7 T-states when a (HL) operand is
      // read (z = 6) or written by LD (y = 6), else 4, and 0x76 HALT stays 4. E.g. 0x46 and 0x70
      // give 7, 0x80 gives 4.
      if (op < 0x40) MAIN[op] = edges[op]; else if (op >= 0xC0) MAIN[op] = edges[op - 0x80];
      else MAIN[op] = op != 0x76 && ((op & 7) == 6 || (op < 0x80 && (op & 0x38) == 0x30)) ? 7 : 4;
      SZP[op] = (op & 0xA8) | (op == 0 ? 0x40 : 0) | ((Integer.bitCount(op) & 1) == 0 ? 4 : 0);
    }
  }

  abstract int read(int address);
  abstract void write(int address, int value);
  abstract int in(int port);
  abstract void out(int port, int value);

  /** Requests a maskable interrupt; it is taken at the next step() once interrupts are enabled. */
  void interrupt() { request = true; }

  /** Runs one instruction (or takes the pending interrupt) and returns its T-states. */
  int step() {
    // The interrupt is taken only with IFF1 set and not right after EI. A halted CPU already has
    // PC past the HALT, so the handler returns to the next instruction. IM 2 reads its vector at
    // I:0xFF; IM 0 is run as IM 1.
    if (request && iff1 && !eiDelay) {
      request = halted = iff1 = iff2 = false; incR(); push(pc);
      if (im == 2) { pc = read16(i << 8 | 0xFF); t = 19; } else { pc = 0x38; t = 13; }
      cycles += t; return t;
    }
    // Cleared here so that EI shields only one instruction; an EI run in this step sets it again.
    eiDelay = false;
    if (halted) { incR(); cycles += 4; return 4; }
    t = 0; xy = 0;
    int op = m1();
    // With repeated prefixes the last one decides; each costs 4 T-states and an R step.
    while (op == 0xDD || op == 0xFD) { xy = op == 0xDD ? 1 : 2; t += 4; op = m1(); }
    // ED cancels a preceding DD/FD, but the prefix's 4 T-states stay counted.
    if (op == 0xCB) cb(); else if (op == 0xED) { xy = 0; ed(); } else main(op);
    cycles += t; return t;
  }

  private void main(int op) {
    t += MAIN[op];
    int y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, v;
    switch (op >> 6) {
    case 0:
      switch (z) {
      case 0:
        // The (byte) cast sign-extends the displacement. Only DJNZ and JR cc add 5 when taken,
        // because plain JR's 12 is already in the table; JR cc maps y 4..7 to NZ, Z, NC, C.
        if (y == 1) { v = a; a = a_; a_ = v; v = f; f = f_; f_ = v; }
        else if (y == 2) { v = (byte) fetch(); b = b - 1 & 0xFF; if (b != 0) { pc = pc + v & 0xFFFF; t += 5; } }
        else if (y >= 3) { v = (byte) fetch(); if (y == 3 || cond(y - 4)) { pc = pc + v & 0xFFFF; if (y > 3) t += 5; } }
        return;
      case 1: if (q == 0) rp(p, fetch16()); else xy(add16(xy(), rp(p))); return;
      case 2:
        v = p == 0 ? bc() : p == 1 ? de() : fetch16();
        if (p == 2) { if (q == 0) write16(v, xy()); else xy(read16(v)); }
        else if (q == 0) write(v, a); else a = read(v);
        return;
      case 3: rp(p, rp(p) + (q == 0 ? 1 : -1)); return;
      case 4: case 5:
        if (y == 6) { int ad = ea(); write(ad, z == 4 ? inc(read(ad)) : dec(read(ad))); }
        else reg(y, z == 4 ? inc(reg(y)) : dec(reg(y)));
        return;
      // ea() fetches d before n, matching the encoding, and adds 8, so 3 is taken back: 10 + 4 + 8
      // - 3 = 19 T-states for LD (IX+d),n.
      case 6: if (y == 6) { int ad = ea(); if (xy != 0) t -= 3; write(ad, fetch()); } else reg(y, fetch()); return;
      default:
        switch (y) {
        // Accumulator rotates keep S, Z and P/V (0xC4), clear H and N, and put the bit shifted out
        // into C.
        case 0: a = (a << 1 | a >> 7) & 0xFF; f = f & 0xC4 | a & 0x29; break;
        case 1: f = f & 0xC4 | a & 1; a = a >> 1 | (a & 1) << 7; f |= a & 0x28; break;
        case 2: v = a >> 7; a = (a << 1 | f & 1) & 0xFF; f = f & 0xC4 | a & 0x28 | v; break;
        case 3: v = a & 1; a = a >> 1 | (f & 1) << 7; f = f & 0xC4 | a & 0x28 | v; break;
        case 4: daa(); break;
        case 5: a ^= 0xFF; f = f & 0xC5 | 0x12 | a & 0x28; break;
        case 6: f = f & 0xC4 | a & 0x28 | 1; break;
        default: f = (f & 0xC5 | (f & 1) << 4 | a & 0x28) ^ 1;
        }
        return;
      }
    case 1:
      // When one side is memory the register side uses plain(), so LD H,(IX+d) still loads H,
      // while register-to-register moves under a prefix use the index halves.
      if (op == 0x76) halted = true;
      else if (z == 6) { int ad = ea(); plain(y, read(ad)); }
      else if (y == 6) { int ad = ea(); write(ad, plain(z)); }
      else reg(y, reg(z));
      return;
    case 2: alu(y, z == 6 ? read(ea()) : reg(z)); return;
    default:
      switch (z) {
      case 0: if (cond(y)) { pc = pop(); t += 6; } return;
      case 1:
        if (q == 0) { v = pop(); if (p == 3) { a = v >> 8; f = v & 0xFF; } else rp(p, v); }
        else if (p == 0) pc = pop();
        else if (p == 1) { v = b; b = b_; b_ = v; v = c; c = c_; c_ = v; v = d; d = d_; d_ = v;
                           v = e; e = e_; e_ = v; v = h; h = h_; h_ = v; v = l; l = l_; l_ = v; }
        else if (p == 2) pc = xy(); else sp = xy();
        return;
      case 2: v = fetch16(); if (cond(y)) pc = v; return;
      case 3:
        switch (y) {
        case 0: pc = fetch16(); break;
        case 2: out(a << 8 | fetch(), a); break;
        case 3: a = in(a << 8 | fetch()); break;
        case 4: v = read16(sp); write16(sp, xy()); xy(v); break;
        case 5: v = de(); d = h; e = l; hl(v); break;
        case 6: iff1 = iff2 = false; break;
        case 7: iff1 = iff2 = eiDelay = true; break;
        }
        return;
      case 4: v = fetch16(); if (cond(y)) { push(pc); pc = v; t += 7; } return;
      case 5:
        // Only CALL nn reaches q = 1, since step() already consumed DD, ED and FD; PUSH AF packs A
        // above F.
        if (q == 1) { v = fetch16(); push(pc); pc = v; }
        else push(p == 3 ? a << 8 | f : rp(p));
        return;
      case 6: alu(y, fetch()); return;
      default: push(pc); pc = y << 3;
      }
    }
  }

  /* CB and DD/FD CB: rotates/shifts, BIT, RES, SET. The indexed form reads d before the opcode and
     also copies the result to a register when z != 6. */
  private void cb() {
    int ad = -1;
    if (xy != 0) { ad = xy() + (byte) fetch() & 0xFFFF; }
    int op = xy != 0 ? fetch() : m1(), x = op >> 6, y = op >> 3 & 7, z = op & 7;
    if (xy == 0 && z == 6) ad = hl();
    // Totals including step()'s 4 for the prefix: indexed BIT 20, other indexed forms 23; (HL)
    // forms 12 and 15; register forms 8.
    t += xy != 0 ? (x == 1 ? 16 : 19) : z == 6 ? (x == 1 ? 12 : 15) : 8;
    int v = ad >= 0 ? read(ad) : plain(z);
    // BIT sets Z and P/V when the tested bit is clear, S only for a set bit 7, and H; it keeps C.
    // E.g. v = 0x80 with y = 7 gives S without Z.
    if (x == 1) { f = f & 1 | 0x10 | SZP[v & 1 << y] & 0xC4 | v & 0x28; return; }
    v = x == 0 ? rot(y, v) : x == 2 ? v & ~(1 << y) : v | 1 << y;
    if (ad >= 0) write(ad, v);
    if (z != 6) plain(z, v);
  }

  private void ed() {
    int op = m1(), y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1, v;
    if (op >> 6 == 1) {
      switch (z) {
      case 0: t += 12; v = in(bc()); if (y != 6) plain(y, v); f = f & 1 | SZP[v]; return;
      case 1: t += 12; out(bc(), y == 6 ? 0 : plain(y)); return;
      // SBC HL is ADC of the complement with the carry inverted: HL = DE = 1 with carry clear
      // gives 1 + 0xFFFE + 1 = 0x10000, carry-out inverted to 0 (no borrow), and Z set.
      case 2: t += 15; hl(q == 0 ? adc16(hl(), rp(p) ^ 0xFFFF, 1 - (f & 1), 2) : adc16(hl(), rp(p), f & 1, 0)); return;
      case 3: t += 20; v = fetch16(); if (q == 0) write16(v, rp(p)); else rp(p, read16(v)); return;
      case 4: t += 8; v = a; a = 0; alu(2, v); return;
      case 5: t += 14; pc = pop(); iff1 = iff2; return;
      // y & 3 of 0 or 1 gives IM 0, 2 gives IM 1, 3 gives IM 2.
      case 6: t += 8; im = (y & 3) < 2 ? 0 : (y & 3) - 1; return;
      default:
        t += y < 4 ? 9 : 18;
        switch (y) {
        case 0: i = a; break;
        case 1: r = a; break;
        case 2: case 3: a = y == 2 ? i : r; f = f & 1 | SZP[a] & 0xE8 | (iff2 ? 4 : 0); break;
        case 4: case 5:
          v = read(hl());
          // RRD (y = 4) and RLD rotate nibbles through A's low nibble and (HL): RRD with A = 0x12
          // and (HL) = 0x34 leaves (HL) = 0x23 and A = 0x14.
          write(hl(), (y == 4 ? a << 4 | v >> 4 : v << 4 | a & 0x0F) & 0xFF);
          a = a & 0xF0 | (y == 4 ? v : v >> 4) & 0x0F; f = f & 1 | SZP[a];
          break;
        default: t -= 10;
        }
        return;
      }
    }
    // Every other ED opcode acts as an 8 T-state NOP.
    if (op >> 6 != 2 || y < 4 || z > 3) { t += 8; return; }
    /* LDI/CPI/INI/OUTI and their D, R and DR forms; a repeating form rewinds PC while it goes on. */
    int dir = (y & 1) == 0 ? 1 : -1;
    boolean again;
    t += 16;
    if (z == 0) {
      v = read(hl()); write(de(), v); rp(1, de() + dir); rp(0, bc() - 1);
      f = f & 0xC1 | (bc() != 0 ? 4 : 0) | (v + a & 2) << 4 | v + a & 8; again = bc() != 0;
    } else if (z == 1) {
      v = read(hl()); int res = a - v & 0xFF; rp(0, bc() - 1);
      f = f & 1 | 2 | SZP[res] & 0xE8 | (a ^ v ^ res) & 0x10 | (bc() != 0 ? 4 : 0); again = bc() != 0 && res != 0;
    } else {
      if (z == 2) { write(hl(), in(bc())); b = b - 1 & 0xFF; } else { b = b - 1 & 0xFF; out(bc(), read(hl())); }
      f = f & 1 | 2 | SZP[b] & 0xE8; again = b != 0;
    }
    hl(hl() + dir);
    // Repeating forms move PC back over both opcode bytes and cost 21; each pass is its own
    // step(), so interrupts can fall between passes.
    if (y >= 6 && again) { pc = pc - 2 & 0xFFFF; t += 5; }
  }

  private void alu(int op, int v) {
    int res;
    switch (op) {
    // ADD, ADC, SUB, SBC and CP share this path, and CP leaves A unchanged. Bit 8 of the int
    // result is the carry or borrow: 0x00 - 0x01 = -1 sets C and S. Overflow moves from bit 7 to
    // P/V.
    case 0: case 1: case 2: case 3: case 7:
      boolean sub = op >= 2;
      int carry = op == 1 || op == 3 ? f & 1 : 0;
      res = sub ? a - v - carry : a + v + carry;
      f = res & 0xA8 | ((res & 0xFF) == 0 ? 0x40 : 0) | (a ^ v ^ res) & 0x10 | res >> 8 & 1 | (sub ? 2 : 0)
        | ((sub ? (a ^ v) : ~(a ^ v)) & (a ^ res) & 0x80) >> 5;
      if (op != 7) a = res & 0xFF;
      return;
    case 4: a &= v; f = SZP[a] | 0x10; return;
    case 5: a ^= v; f = SZP[a]; return;
    default: a |= v; f = SZP[a];
    }
  }

  private int rot(int y, int v) {
    // Even y shifts left and carries out bit 7, odd y shifts right and carries out bit 0.
    int cy = y % 2 == 0 ? v >> 7 : v & 1, res;
    switch (y) {
    case 0: res = v << 1 | cy; break;
    case 1: res = v >> 1 | cy << 7; break;
    case 2: res = v << 1 | f & 1; break;
    case 3: res = v >> 1 | (f & 1) << 7; break;
    case 4: res = v << 1; break;
    case 5: res = v >> 1 | v & 0x80; break;
    case 6: res = v << 1 | 1; break;
    default: res = v >> 1;
    }
    res &= 0xFF; f = SZP[res] | cy; return res;
  }

  private int inc(int v) {
    v = v + 1 & 0xFF; f = f & 1 | SZP[v] & 0xE8 | ((v & 0x0F) == 0 ? 0x10 : 0) | (v == 0x80 ? 4 : 0); return v;
  }

  private int dec(int v) {
    v = v - 1 & 0xFF; f = f & 1 | 2 | SZP[v] & 0xE8 | ((v & 0x0F) == 0x0F ? 0x10 : 0) | (v == 0x7F ? 4 : 0); return v;
  }

  private int add16(int x, int y) {
    int res = x + y; f = f & 0xC4 | res >> 8 & 0x28 | (x ^ y ^ res) >> 8 & 0x10 | res >> 16 & 1; return res & 0xFFFF;
  }

  /* ADC HL (n = 0) and SBC HL as ADC of the complement with inverted carries (n = 2). */
  private int adc16(int x, int y, int carry, int n) {
    int res = x + y + carry, cy = (res >> 16 & 1) ^ (n >> 1);
    // n sets the N flag itself and, shifted to 0x10, inverts H for subtraction; overflow moves
    // from bit 15 to P/V.
    f = res >> 8 & 0xA8 | ((res & 0xFFFF) == 0 ? 0x40 : 0) | ((x ^ y ^ res) >> 8 & 0x10 ^ (n << 3)) | cy | n
      | (~(x ^ y) & (x ^ res) & 0x8000) >> 13;
    return res & 0xFFFF;
  }

  private void daa() {
    int cor = 0, cy = f & 1, lo = a & 0x0F;
    // DAA corrects by 6 per digit: after 0x15 + 0x27 the low nibble of A = 0x3C is over 9, so A
    // becomes 0x42 with H set.
    if ((f & 0x10) != 0 || lo > 9) cor = 6;
    if (cy != 0 || a > 0x99) { cor |= 0x60; cy = 1; }
    boolean sub = (f & 2) != 0;
    int hf = sub ? ((f & 0x10) != 0 && lo < 6 ? 0x10 : 0) : (lo > 9 ? 0x10 : 0);
    a = (sub ? a - cor : a + cor) & 0xFF; f = SZP[a] | hf | f & 2 | cy;
  }

  /**
   * y >> 1 picks Z, C, P/V or S, and bit 0 says whether it must be set: y = 0 is NZ, y = 5 is PE.
   */
  private boolean cond(int y) { return ((f & new int[] {0x40, 1, 4, 0x80}[y >> 1]) != 0) == ((y & 1) != 0); }

  /* (HL), or (IX+d)/(IY+d) under a prefix (the displacement costs 8 T-states). */
  private int ea() {
    if (xy == 0) return hl();
    t += 8; return xy() + (byte) fetch() & 0xFFFF;
  }

  private int reg(int n) {
    switch (n) {
    case 0: return b; case 1: return c; case 2: return d; case 3: return e;
    case 4: return xy() >> 8; case 5: return xy() & 0xFF; default: return a;
    }
  }

  private void reg(int n, int v) {
    v &= 0xFF;
    switch (n) {
    case 0: b = v; break; case 1: c = v; break; case 2: d = v; break; case 3: e = v; break;
    case 4: xy(v << 8 | xy() & 0xFF); break; case 5: xy(xy() & 0xFF00 | v); break; default: a = v;
    }
  }

  /**
   * plain() clears xy for one access, so H and L mean the real registers even under a prefix.
   */
  private int plain(int n) { int s = xy; xy = 0; int v = reg(n); xy = s; return v; }
  private void plain(int n, int v) { int s = xy; xy = 0; reg(n, v); xy = s; }

  private int rp(int p) { return p == 0 ? bc() : p == 1 ? de() : p == 2 ? xy() : sp; }

  private void rp(int p, int v) {
    v &= 0xFFFF;
    if (p == 0) { b = v >> 8; c = v & 0xFF; } else if (p == 1) { d = v >> 8; e = v & 0xFF; } else if (p == 2) xy(v); else sp = v;
  }

  int bc() { return b << 8 | c; }
  int de() { return d << 8 | e; }
  int hl() { return h << 8 | l; }
  void hl(int v) { h = v >> 8 & 0xFF; l = v & 0xFF; }
  private int xy() { return xy == 1 ? ix : xy == 2 ? iy : hl(); }
  private void xy(int v) { v &= 0xFFFF; if (xy == 1) ix = v; else if (xy == 2) iy = v; else hl(v); }

  /**
   * Only R's low seven bits count and bit 7 is kept: 0x7F becomes 0x00, 0xFF becomes 0x80.
   */
  private void incR() { r = r & 0x80 | r + 1 & 0x7F; }
  private int m1() { incR(); return fetch(); }
  private int fetch() { int v = read(pc); pc = pc + 1 & 0xFFFF; return v; }
  private int fetch16() { int v = fetch(); return v | fetch() << 8; }
  /**
   * Both halves wrap, so a word at 0xFFFF takes its high byte from 0x0000.
   */
  private int read16(int ad) { return read(ad & 0xFFFF) | read(ad + 1 & 0xFFFF) << 8; }
  private void write16(int ad, int v) { write(ad & 0xFFFF, v & 0xFF); write(ad + 1 & 0xFFFF, v >> 8 & 0xFF); }
  void push(int v) { sp = sp - 2 & 0xFFFF; write16(sp, v); }
  private int pop() { int v = read16(sp); sp = sp + 2 & 0xFFFF; return v; }
}
