; HQ stereo RAM player, called from BASIC (DISC.BAS):
;   CALL &9000     normal RAM at #4000 again (bank configuration #C0)
;   CALL &9003,k   bank k at #4000, so LOAD puts SAMPnnn.BIN there
;   CALL &9006     plays every bank and returns to BASIC
; Each byte is one sample: low nibble to register HQ_CHANNELS & 255, high nibble to
; HQ_CHANNELS >> 8 (A and C, or B twice when centered).
;
; One sample takes 74 us = 296 T-states (13513.5 Hz) in CPC cycles (every instruction stretched to
; whole microseconds; OUT (C) takes 4). Calls and loop counters cost too much at that rate, so the
; loop runs on both register sets, swapped by EXX (1 us):
;   main: B = #F6 (PPI port C, AY control), C = #C0 (latch), D = #80 (write), E = pairs counter,
;         HL = sample pointer
;   alt:  B = #F4 (PPI port A, AY data), C = 256-pair counter, D/E = the two AY registers,
;         HL = high nibble table (L = sample byte)
; The port low byte (C) is not decoded by a CPC, so C can hold a value. A holds a volume (0-15)
; when the control port must go inactive, so OUT (C),A does that without another register.
; A sample is 66 us; the first of a pair adds 8 NOPs, the second 8 us of loop control, on both
; paths (jr nz taken 3 + 2 nops + jp 3, or not taken 2 + exx/dec c/exx 3 + jp nz 3).
 include "hq_config.asm"
 org #9000
 jp init
 jp select
 jp play

init:
 ld bc,#7fc0
 out (c),c
 ret

select:
 ld l,(ix+0)            ; BASIC CALL parameter k (low byte)
 ld h,0
 add hl,hl
 ld de,banks
 add hl,de
 ld c,(hl)
 inc hl
 ld b,(hl)
 out (c),c              ; port #7Fxx..#78xx, value #C4.. puts bank k at #4000
 ret

play:
 di
 exx                    ; the firmware keeps its own state in BC'
 push bc
 push de
 push hl
 exx
 ld bc,#f782            ; PPI: port A out, port B in, port C out
 out (c),c
 ld a,7                 ; mixer: tone and noise off, the volumes are the DAC
 ld e,#3f
 call ay
 call silence
 xor a
 ld (current),a
next_bank:
 ld l,a
 ld h,0
 add hl,hl
 ld de,banks
 add hl,de
 ld c,(hl)
 inc hl
 ld b,(hl)
 out (c),c
 ld e,0                 ; a full bank: 8192 pairs = 32 x 256
 ld c,32
 ld a,(current)
 cp HQ_BANKS-1
 jr nz,counted
 ld e,HQ_LAST_PAIRS & 255
 ld c,(HQ_LAST_PAIRS+255)/256
counted:
 ld a,c
 exx
 ld c,a
 ld b,#f4
 ld d,HQ_CHANNELS & 255
 ld e,HQ_CHANNELS >> 8
 ld h,high(nibbles)
 exx
 ld bc,#f6c0
 ld d,#80
 ld hl,#4000

pairs:
 ld a,(hl)
 inc hl
 exx
 ld l,a                 ; (HL') = high nibble
 and 15
 out (c),d              ; data: register for the low nibble
 exx
 nop
 out (c),c              ; latch address
 out (c),a              ; inactive
 exx
 out (c),a              ; data: low nibble
 exx
 out (c),d              ; write
 out (c),a              ; inactive
 exx
 ld a,(hl)
 out (c),e              ; data: register for the high nibble
 exx
 out (c),c
 out (c),a
 exx
 out (c),a
 exx
 out (c),d
 out (c),a
 nop
 nop
 nop
 nop
 nop
 nop
 nop
 nop
 ld a,(hl)              ; second sample of the pair, the same but for dec e
 inc hl
 exx
 ld l,a
 and 15
 out (c),d
 exx
 dec e
 out (c),c
 out (c),a
 exx
 out (c),a
 exx
 out (c),d
 out (c),a
 exx
 ld a,(hl)
 out (c),e
 exx
 out (c),c
 out (c),a
 exx
 out (c),a
 exx
 out (c),d
 out (c),a
 jr nz,more
 exx
 dec c
 exx
 jp nz,pairs
 jp bank_done
more:
 nop
 nop
 jp pairs

bank_done:
 ld a,(current)
 inc a
 ld (current),a
 cp HQ_BANKS
 jr z,finish
 ld bc,#f40e            ; Esc: keyboard row 8 bit 2, read through AY register 14
 out (c),c
 ld bc,#f6c0
 out (c),c
 ld c,0
 out (c),c
 ld bc,#f792            ; PPI port A in
 out (c),c
 ld bc,#f648            ; AY read, keyboard row 8
 out (c),c
 ld b,#f4
 in a,(c)
 ld bc,#f782
 out (c),c
 ld bc,#f600
 out (c),c
 bit 2,a                ; 0 = pressed
 ld a,(current)
 jp nz,next_bank
finish:
 call silence
 ld bc,#7fc0
 out (c),c
 exx
 pop hl
 pop de
 pop bc
 exx
 ei
 ret

silence:
 ld a,8
 ld e,0
 call ay
 ld a,9
 call ay
 ld a,10
; Writes E to AY register A: port A (#F4) takes the register, then the value; port C (#F6) bits
; 7-6 latch the address (#C0), write (#80) or go inactive (0). Keeps DE and HL.
ay:
 ld b,#f4
 out (c),a
 ld bc,#f6c0
 out (c),c
 ld c,0
 out (c),c
 ld b,#f4
 out (c),e
 ld bc,#f680
 out (c),c
 ld c,0
 out (c),c
 ret

current:
 db 0
banks:
 include "hq_banks.asm"
 align 256
nibbles:
 ds 256,($ & 255) >> 4
