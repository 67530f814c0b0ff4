/*
 * Draws three side-by-side channel views from a 1024-sample ring per channel that the audio thread
 * fills through sample(). Each repaint takes a rotated snapshot and renders it in the selected
 * mode: waveform, 40-bin log spectrum, scrolling spectrogram, lag orbit, or level meter. The
 * spectrogram keeps an off-screen image that holds one strip per channel, plus a write column that
 * advances once per repaint.
 */
package ixvetec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JPanel;

/** Lightweight virtual oscilloscope for the three emulated AY channels. */
final class ChannelDisplay extends JPanel {
 static final String[] MODES={"Waveform","Spectrum","Spectrogram","Orbit","Level meters"};
 /**
  * The cursor marks the oldest sample and the next write slot. Masking with 1023 wraps it because
  * the ring length is a power of two.
  */
 final float[][] ring=new float[3][1024]; int cursor; volatile boolean active; int mode;
 final Color[] colors={new Color(65,224,183),new Color(99,167,255),new Color(244,111,184)};
 String[] labels={"AY A","AY B","AY C"}; BufferedImage history; int column;

 void labels(String[] names) { labels = names.clone(); }

 synchronized void sample(double a,double b,double c){ring[0][cursor]=(float)a;ring[1][cursor]=(float)b;ring[2][cursor]=(float)c;cursor=(cursor+1)&1023;}
 /**
  * The copy starts at the cursor, so out[ch][0] is the oldest sample and out[ch][1023] the newest.
  */
 synchronized float[][] snapshot(){float[][] out=new float[3][1024]; for(int ch=0;ch<3;ch++) for(int i=0;i<1024;i++) out[ch][i]=ring[ch][(cursor+i)&1023]; return out;}
 /**
  * Dropping the history forces the spectrogram image to be rebuilt empty on the next paint in that
  * mode.
  */
 void clear(){ synchronized(this){for(float[] channel:ring) Arrays.fill(channel,0);} active=false; history=null; repaint(); }

 void setMode(int mode){ this.mode=mode; history=null; repaint(); }
 /**
  * Takes a direct DFT at 40 frequencies spaced geometrically from 55 Hz (bin 0) to 16000 Hz (bin
  * 39). The mean is removed and a Hann window applied first. Each magnitude is divided by the
  * length, multiplied by 6 and capped at 1.
  */
 static double[] spectrum(float[] wave){ double mean=0; for(float sample:wave) mean+=sample; mean/=wave.length; double[] out=new double[40];
  for(int bin=0;bin<out.length;bin++){ double freq=55*Math.pow(16000.0/55.0,bin/(double)(out.length-1)),re=0,im=0;
   for(int n=0;n<wave.length;n++){ double window=.5-.5*Math.cos(2*Math.PI*n/(wave.length-1)); double x=(wave[n]-mean)*window,a=2*Math.PI*freq*n/44100; re+=x*Math.cos(a); im-=x*Math.sin(a);}
   out[bin]=Math.min(1,Math.sqrt(re*re+im*im)/wave.length*6);} return out; }

 static double spectrogramIntensity(double level){
  if(level<=0) return 0;
  // Maps -84 dB to 0 dB onto 0 to 1, then applies a 0.7 power. For example, level 0.001 gives -60
  // dB, then 24/84 = 0.286, and 0.286^0.7 is about 0.42.
  double db=20*Math.log10(level), normalised=Math.max(0,Math.min(1,(db+84)/84));
  return Math.pow(normalised,.7);
 }
 static int spectrogramColor(double level,Color accent){
  double intensity=spectrogramIntensity(level);
  // Bins above 80% intensity are blended partly towards white.
  double floor=Math.max(0,(intensity-.80)/.20)*.65;
  // At full intensity the floor is 0.65, so each component becomes accent + 0.65*(255 - accent),
  // which never exceeds 255.
  int red=(int)(accent.getRed()*intensity+(255-accent.getRed())*floor);
  int green=(int)(accent.getGreen()*intensity+(255-accent.getGreen())*floor);
  int blue=(int)(accent.getBlue()*intensity+(255-accent.getBlue())*floor);
  return new Color(red,green,blue).getRGB();
 }

 @Override protected void paintComponent(Graphics graphics){
  super.paintComponent(graphics); Graphics2D g=(Graphics2D)graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
  float[][] wave=snapshot(); int panelWidth=getWidth()/3, top=4, visualHeight=Math.max(30,getHeight()-32);
  // The image is one panel wide and three panels tall, and it is recreated with column 0 whenever
  // the panel size changes. The paint works on a local copy, since clear() may drop the field from
  // the audio thread meanwhile.
  BufferedImage history=this.history;
  if(mode==2&&(history==null||history.getWidth()!=Math.max(1,panelWidth-18)||history.getHeight()!=visualHeight*3)){
   history=this.history=new BufferedImage(Math.max(1,panelWidth-18),visualHeight*3,BufferedImage.TYPE_INT_RGB); column=0;
  }
  for(int ch=0;ch<3;ch++){
   int ox=ch*panelWidth+8,w=panelWidth-18; g.setColor(new Color(11,17,24)); g.fillRoundRect(ox,top,w,visualHeight,8,8);
   g.setColor(new Color(32,46,57)); for(int i=1;i<4;i++) g.drawLine(ox,top+visualHeight*i/4,ox+w,top+visualHeight*i/4);
   double mean=0,peak=0; for(float sample:wave[ch]){mean+=sample; peak=Math.max(peak,Math.abs(sample));} mean/=1024; g.setColor(colors[ch]);
   if(mode==0){int lastY=0; for(int x=0;x<w;x++){int i=x*1023/Math.max(1,w-1); int y=Math.max(top+1,Math.min(visualHeight+3,top+visualHeight/2-(int)((wave[ch][i]-mean)*visualHeight*.7))); if(x>0)g.drawLine(ox+x-1,lastY,ox+x,y); lastY=y;}}
   else if(mode==1||mode==2){double[] spectrum=spectrum(wave[ch]);
    if(mode==1) for(int i=0;i<spectrum.length;i++){int barHeight=(int)(spectrum[i]*visualHeight);g.fillRect(ox+i*w/spectrum.length,top+visualHeight-barHeight,Math.max(1,w/spectrum.length-2),barHeight);}
    else {for(int y=0;y<visualHeight;y++){int band=Math.min(39,(visualHeight-1-y)*40/visualHeight);history.setRGB(column,ch*visualHeight+y,spectrogramColor(spectrum[band],colors[ch]));}
     // Two copies unwrap the circular image: the columns after the write column come first, then
     // the columns up to it, so the newest column lands at the right edge.
     int historyWidth=history.getWidth(); g.drawImage(history,ox,top,ox+historyWidth-column-1,top+visualHeight,column+1,ch*visualHeight,historyWidth,(ch+1)*visualHeight,null); g.drawImage(history,ox+historyWidth-column-1,top,ox+historyWidth,top+visualHeight,0,ch*visualHeight,column+1,(ch+1)*visualHeight,null);}
   }
   else if(mode==3){int lastX=0,lastY=0;for(int i=0;i<960;i+=2){int x=ox+w/2+(int)((wave[ch][i]-mean)*w*.4),y=top+visualHeight/2+(int)((wave[ch][i+32]-mean)*visualHeight*.7);if(i>0)g.drawLine(lastX,lastY,x,y);lastX=x;lastY=y;}}
   else for(int i=0;i<24;i++){g.setColor(peak>i/24.0?colors[ch]:new Color(30,43,52));g.fillRect(ox+8+i*(w-16)/24,top+10,Math.max(1,(w-16)/24-2),visualHeight-20);}
   g.setColor(colors[ch]);g.drawString(labels[ch],ox,getHeight()-9);
  }
  // The column advances after all three channels have written it.
  if(mode==2)column=(column+1)%history.getWidth();
  g.dispose();
 }
}
