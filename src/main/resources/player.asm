; AY frame player for the Plus cartridge and the CPC 128K disc/files exports. music_generated.asm
; (written by Exporter) sets:
;   ROM           1: packed data in cartridge pages at #C000 (port #DF), the boot code in page 0
;                 copies this player to #8000 and jumps here; 0: data in 128K RAM banks at #4000
;                 (gate array #C4..), loaded by MUSIC.BAS, which then CALLs #8000
;   TOTAL_FRAMES  frames in the song; INTRO_FRAMES: frame where playback restarts after the last
;   FIRST_BANK    page/bank of the first packed byte (always at #C000 or #4000)
;   LOOP_BANK, LOOP_POINTER  page/bank and address of the loop block's first packed byte
;
; The packed data is the intro block and then the loop block, each an LZ stream of its own over a
; delta stream of its own: per frame a little-endian mask of the changed registers 0-10 and then
; those register values. Each block starts on a full frame and its matches never reach back into
; the block before, so the loop restarts cleanly from LOOP_POINTER with an empty control byte;
; the ring window just keeps whatever bytes it holds.
;
; LZ: a control byte, then 8 items, bit 0 first: a set bit is a literal byte, a clear bit a
; little-endian word with distance-1 in bits 4-15 and length-3 in bits 0-3. The unpacked bytes go
; through a 4096-byte ring at WINDOW (aligned, so wrapping is "and #0f, or high(WINDOW)"), and
; getbyte hands them out one at a time, so no end marker is needed: the frame count says when a
; block is used up (a last control byte may hold fewer than 8 items).
;
; Each frame: unpack the next frame into regs, wait for the start of VSYNC (PPI port B bit 0) so
; the writes come at 50 Hz, then write all 11 registers. Interrupts stay off; reset to exit.
 include "music_generated.asm"
 if ROM
DATA_HIGH equ #c0                  ; upper ROM window, wraps from #FFFF to #0000
BANK_PORT equ #df
 else
DATA_HIGH equ #40                  ; RAM bank window #4000-#7FFF
BANK_PORT equ #7f
 endif
WINDOW equ #9000
 org #8000
 di
 ld sp,#c000
 ld bc,#f782                       ; PPI: port A out (AY data), port B in, port C out (AY control)
 out (c),c
 if ROM
 ld bc,#7f85                       ; mode 1, lower ROM off, upper ROM on: cartridge pages at #C000
 out (c),c
 ld hl,crtc                        ; no firmware on a cartridge: the standard 50 Hz frame, whose
 ld bc,#bc00                       ; VSYNC paces the player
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
 endif
 ld a,FIRST_BANK
 call select_bank
 ld hl,DATA_HIGH*256
 ld (pointer),hl

frame_loop:
 ld hl,(frame)
 ld de,TOTAL_FRAMES
 or a
 sbc hl,de
 jr nz,not_end
 ld hl,INTRO_FRAMES                ; after the last frame: the loop block again
 ld (frame),hl
not_end:
 ld hl,(frame)
 ld de,INTRO_FRAMES
 or a
 sbc hl,de
 jr nz,not_loop
 ld hl,LOOP_POINTER                ; the loop block starts with a fresh control byte
 ld (pointer),hl
 ld a,LOOP_BANK
 call select_bank
 xor a
 ld (items),a
not_loop:
 ld hl,(frame)
 inc hl
 ld (frame),hl
 call getbyte                      ; mask of the changed registers
 ld e,a
 call getbyte
 ld d,a
 ld hl,regs
 ld b,11
changed:
 srl d
 rr e
 jr nc,same
 call getbyte
 ld (hl),a
same:
 inc hl
 djnz changed
 ld b,#f5                          ; wait for the end of a VSYNC still running, then a new one
vsync_off:
 in a,(c)
 rra
 jr c,vsync_off
vsync_on:
 in a,(c)
 rra
 jr nc,vsync_on
 ld hl,regs
 ld d,0
write:
 ld a,d
 ld e,(hl)
 call ay
 inc hl
 inc d
 ld a,d
 cp 11
 jr nz,write
 jp frame_loop

; The next unpacked byte in A. Keeps BC, DE and HL.
getbyte:
 push bc
 push de
 push hl
 ld a,(copy_left)
 or a
 jr nz,copy
 ld a,(items)
 or a
 jr nz,item
 call fetch                        ; a new control byte for 8 items
 ld (control),a
 ld a,8
item:
 dec a
 ld (items),a
 ld hl,control
 srl (hl)
 jr nc,match
 call fetch                        ; literal
 jr put
match:
 call fetch
 ld e,a
 call fetch
 ld d,a
 ld a,e
 and 15
 add a,3
 ld (copy_left),a
 ld b,4
distance:
 srl d
 rr e
 djnz distance
 inc de
 ld hl,(out_ptr)                   ; source = output - distance, inside the ring
 or a
 sbc hl,de
 ld a,h
 and #0f
 or high(WINDOW)
 ld h,a
 ld (copy_src),hl
copy:
 ld hl,copy_left
 dec (hl)
 ld hl,(copy_src)                  ; read before put writes, so distance 4096 works too
 ld b,(hl)
 inc hl
 ld a,h
 and #0f
 or high(WINDOW)
 ld h,a
 ld (copy_src),hl
 ld a,b
put:
 ld hl,(out_ptr)
 ld (hl),a
 inc hl
 ld b,a
 ld a,h
 and #0f
 or high(WINDOW)
 ld h,a
 ld (out_ptr),hl
 ld a,b
 pop hl
 pop de
 pop bc
 ret

; The next packed byte in A; at the end of a 16K page the next page/bank comes in. Keeps DE.
fetch:
 ld hl,(pointer)
 ld c,(hl)
 inc hl
 ld a,h
 cp (DATA_HIGH+#40)&255
 jr nz,fetched
 ld h,DATA_HIGH
 ld a,(page)
 inc a
 call select_bank
fetched:
 ld (pointer),hl
 ld a,c
 ret

; Selects page/bank A in the data window. The port's low byte (C) is not decoded.
select_bank:
 ld (page),a
 ld b,BANK_PORT
 out (c),a
 ret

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

crtc:
 db 63,40,46,#8e,38,0,25,30,0,7,0,0,#30,0
frame:
 dw 0
pointer:
 dw 0
out_ptr:
 dw WINDOW
copy_src:
 dw 0
copy_left:
 db 0
items:
 db 0
control:
 db 0
page:
 db 0
regs:
 ds 11
