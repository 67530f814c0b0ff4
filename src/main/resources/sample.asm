; Plus cartridge AY DAC player. The boot code in bank 0 copies this to #2000 and jumps here with
; interrupts off, the title screen in RAM at #C000, cartridge page 1 selected and both ROMs off
; (gate array #8D). DAC bytes sit in cartridge pages #82.. and are read through the upper ROM
; window at #C000, so the upper ROM is switched back on; the screen stays visible because the video
; always reads RAM. No firmware runs on a cartridge, so the PPI, the CRTC and the inks are set here.
;
; Timing, in CPC cycles (every instruction stretched to whole microseconds, 4 T-states; OUT (C) and
; IN (C) take 16): one sample is 125 us = 500 T-states = 8000 Hz.
;   sample block below                        113 us (ay: call 5 + body 41)
;   block SampleDac splices in: ld a,(hl) 2, inc hl 2, ld e,a 1, ld a,9 2, call ay 46, 60 nops
;                                             113 us
;   after sample_end: 7 nops + ld a,h 1 + or l 1 + jp nz 3
;                                              12 us
; A page change (HL wraps from #FFFF to 0) adds a short extra delay.
 org #2000
 di
 ld bc,#f782            ; PPI: port A out (AY data), port B in, port C out (AY control)
 out (c),c
 ld bc,#7f85            ; mode 1, lower ROM off, upper ROM on: cartridge pages at #C000
 out (c),c
 ld hl,crtc             ; standard 64 x 39 character frame, screen at #C000
 ld bc,#bc00
crtc_set:
 out (c),c
 ld a,(hl)
 inc b
 out (c),a
 dec b
 inc hl
 inc c
 ld a,c
 cp 14
 jr nz,crtc_set
 ld bc,#7f00            ; pen 0 black: select the pen (bits 7-6 = 00), then its colour (01)
 out (c),c
 ld a,#54
 out (c),a
 inc c                  ; pen 1 bright white
 out (c),c
 ld a,#4b
 out (c),a
 ld c,#10               ; border black
 out (c),c
 ld a,#54
 out (c),a
 ld a,7                 ; mixer: tone and noise off on all channels, the volume is the DAC
 ld e,#3f
 call ay
 ld a,10
 ld e,0
 call ay
 ld a,#82
 ld (page),a
 ld b,#df               ; upper ROM = cartridge page #82 - #80
 out (c),a
 ld hl,#c000

; Each byte: low nibble = channel A volume (register 8), high nibble = channel B (register 9).
sample:
 ld a,(hl)
 inc hl
 ld d,a
 and 15
 ld e,a
 ld a,8
 call ay
 ld a,d
 rrca
 rrca
 rrca
 rrca
 and 15
 ld e,a
 ld a,9
 call ay
 nop
sample_end:
 nop
 nop
 nop
 nop
 nop
 nop
 nop
 ld a,h
 or l
 jp nz,sample
 ld a,(page)            ; HL wrapped: next page, after the last one back to #82
 inc a
 cp #85
 jr nz,page_set
 ld a,#82
page_set:
 ld (page),a
 ld b,#df
 out (c),a
 ld h,#c0
 jp sample

; Writes E to AY register A through the PPI: port A (#F4) carries the register number, then the
; value; port C (#F6) bits 7-6 latch the address (#C0), write (#80) or stay inactive (0).
; Changes A, B and C; keeps DE and HL.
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

crtc:
 db 63,40,46,#8e,38,0,25,30,0,7,0,0,#30,0
page:
 db #82
