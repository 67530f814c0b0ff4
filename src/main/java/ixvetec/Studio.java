/*
 * Builds the Swing window that loads a SID tune, converts it in the background, previews either
 * the converted AY result or the original SID, and exports the result. Button listeners lead into
 * openFile, capture and save, which hand long work to SwingWorker threads and return to the event
 * thread in done(). The shared fields input, result, worker and busy link these steps. Only a
 * finished conversion sets result, and any changed setting clears it again. state() works out from
 * these fields which controls are enabled, and a 40 ms timer keeps the meter, clock and
 * Stop/Listen buttons in step with the players.
 */
package ixvetec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import jemu.system.c64.SIDFile;

/**
 * Worker threads reach the interface only through append, the progress callback and done(), all of
 * which run on the event thread.
 */
public final class Studio extends JFrame {
  final JLabel title=new JLabel("Open a SID to begin");
  final JLabel details=new JLabel("JEMU SID -> AY");
  final JLabel summary=new JLabel("No conversion yet");
  final JLabel time=new JLabel("00:00");
  final JButton open=new JButton("Open SID..."), convert=new JButton("Convert to AY");
  final JButton cancel=new JButton("Cancel"), listen=new JButton("Listen AY"), originalButton=new JButton("Original SID"), stop=new JButton("Stop"), export=new JButton("Export...");
  /**
   * The value is a percentage from 0 to 100 in steps of 5; the preview gain is this value divided
   * by 100, so 80 gives 0.8.
   */
  final JSpinner sidLevel=new JSpinner(new SpinnerNumberModel(80,0,100,5));
  /**
   * The 1..1 range only covers the time before a file is open; openFile swaps in a model built
   * from the tune's start song and song count.
   */
  final JSpinner song=new JSpinner(new SpinnerNumberModel(1,1,1,1));
  /**
   * The maximum is null, so there is no upper limit; values start at 600 seconds with a minimum of
   * 10 and step by 30.
   */
  final JSpinner duration=new JSpinner(new SpinnerNumberModel(600,10,null,30));
  /**
   * updateTargets, voiceState and openFile compare these entries by their exact text, so renaming
   * one silently breaks those checks.
   */
  final JComboBox<String> profile=new JComboBox<String>(new String[]{"SID-like","SID Expressive","SID Noise Gate","Original","Metal","Sample DAC (8 kHz, mono)","HQ DAC (4 MB, stereo)"});
  /**
   * save treats index 1 as CPR and any other index as DSK; for the HQ profile, updateTargets
   * replaces this list with a single folder entry.
   */
  final JComboBox<String> format=new JComboBox<String>(new String[]{"DSK - CPC 128K","CPR - Plus 64K"});
  /**
   * Index 1 means automatic; capture then sends the fixed voices 0,1,2 together with the auto
   * flag.
   */
  final JComboBox<String> routing=new JComboBox<String>(new String[]{"Manual voices","Automatic 6 -> 3"});
  /**
   * updateVoices fills each list with chips*3 entries, and each selected index is passed on as a
   * SID voice number.
   */
  final JComboBox<String> voiceA=new JComboBox<String>(), voiceB=new JComboBox<String>(), voiceC=new JComboBox<String>();
  final JTextArea log=new JTextArea();
  final JProgressBar progress=new JProgressBar(0,100);
  final Preferences preferences=Preferences.userNodeForPackage(Studio.class);
  final AudioPreview audio=new AudioPreview();
  final OriginalPreview original=new OriginalPreview();
  final ChannelDisplay meter=new ChannelDisplay();
  /**
   * input stays null until a file opens; result is null whenever the preview is stale; worker is
   * non-null only while a conversion runs; updating mutes invalidateResult during combo rebuilds;
   * chips is the per-file chip count.
   */
  Path input; Conversion.Result result; SwingWorker<Conversion.Result,Void> worker; boolean busy,updating,softwarePlayer; int chips=1;

  /**
   * Swing components read UIManager defaults when they are created, and the field initialisers
   * build components, so this must run before a Studio is constructed.
   */
  public static void theme(){
    Color d=new Color(25,29,35),l=new Color(229,235,240),c=new Color(39,45,54);
    for(String k:new String[]{"Panel.background","OptionPane.background","Viewport.background"})UIManager.put(k,d);
    for(String k:new String[]{"Label.foreground","Button.foreground","TextField.foreground","TextArea.foreground","ComboBox.foreground","FormattedTextField.foreground"})UIManager.put(k,l);
    for(String k:new String[]{"Button.background","TextField.background","TextArea.background","ComboBox.background","FormattedTextField.background","ScrollPane.background"})UIManager.put(k,c);
    UIManager.put("TextField.caretForeground",l); UIManager.put("TextArea.caretForeground",l); UIManager.put("ProgressBar.foreground",new Color(63,191,163)); UIManager.put("OptionPane.messageForeground",l); UIManager.put("OptionPane.foreground",l); UIManager.put("Label.font",new Font("SansSerif",Font.PLAIN,13));
  }

  /**
   * Connects both preview players to the shared meter, restores stored settings and lays out the
   * column from top to bottom. It then registers listeners and starts the timer. The clock shows
   * minutes as f/3000 and seconds as (f/50)%60, so frame 4567 reads 01:31; f is clamped to
   * result.count()-1, so the clock stops on the last frame.
   */
  public Studio(){
    super("IXVETEC Studio - By Example Crew - For retroISTANBUL Wild Compo"); setDefaultCloseOperation(EXIT_ON_CLOSE); setMinimumSize(new Dimension(850,750)); setSize(980,960); setLocationRelativeTo(null);
    // one-time reset of the stored SID preview level to 80%
    audio.setDisplay(meter); original.setDisplay(meter); if(!preferences.getBoolean("sidLevel80Migrated",false)){preferences.putInt("sidPreviewLevel",80);preferences.putBoolean("sidLevel80Migrated",true);} sidLevel.setValue(Math.max(0,Math.min(100,preferences.getInt("sidPreviewLevel",80)))); original.setGain(((Integer)sidLevel.getValue())/100.0);
    // The header sits north, the control column in the centre and the credits footer south.
    JPanel p=new JPanel(new BorderLayout(16,16));p.setBorder(new EmptyBorder(24,24,20,24)); setContentPane(p);
    JPanel head=new JPanel(new BorderLayout());JLabel brand=new JLabel("IXVETEC");brand.setFont(new Font("SansSerif",Font.BOLD,32));brand.setForeground(new Color(63,191,163));head.add(brand,BorderLayout.WEST);head.add(new JLabel("C64 MUSIC, CPC VOICES / JAVA 8"),BorderLayout.EAST);p.add(head,BorderLayout.NORTH);
    // Rows below cap their maximum height so BoxLayout does not stretch them; the activity scroll
    // pane sets no maximum.
    JPanel col=new JPanel();col.setLayout(new BoxLayout(col,BoxLayout.Y_AXIS));p.add(col,BorderLayout.CENTER);
    JPanel source=new JPanel(new BorderLayout(12,8));source.setBorder(card("SOURCE"));title.setFont(new Font("SansSerif",Font.BOLD,21));
    JPanel text=new JPanel(new GridLayout(2,1,0,7));text.add(title);text.add(details);source.add(text,BorderLayout.CENTER);JPanel sourceButtons=new JPanel(new FlowLayout(FlowLayout.RIGHT,0,10));sourceButtons.add(open);source.add(sourceButtons,BorderLayout.EAST);source.setMaximumSize(new Dimension(Integer.MAX_VALUE,100));col.add(source);col.add(Box.createVerticalStrut(12));
    // grid expects four labels and four fields in matching order.
    col.add(grid("CONVERSION",new String[]{"Subtune","Maximum seconds","Sound profile","Export target"},song,duration,profile,format));col.add(Box.createVerticalStrut(12));
    // Seeds the voice lists for one chip before any file is open.
    col.add(grid("SID VOICES -> AY",new String[]{"Routing","AY A","AY B","AY C"},routing,voiceA,voiceB,voiceC));col.add(Box.createVerticalStrut(12));updateVoices(1);
    JPanel buttons=new JPanel(new FlowLayout(FlowLayout.LEFT,10,0));for(JButton b:new JButton[]{convert,cancel,originalButton,listen,stop,export})buttons.add(b);buttons.add(time);buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE,32));col.add(buttons);col.add(Box.createVerticalStrut(10));col.add(summary);col.add(Box.createVerticalStrut(8));meter.setMaximumSize(new Dimension(Integer.MAX_VALUE,145));meter.setPreferredSize(new Dimension(700,145));col.add(meter);
    // The stored display mode is clamped to 0..4 before use, so an out-of-range preference falls
    // to the nearest end; each change is saved straight away.
    JComboBox<String> effect=new JComboBox<String>(ChannelDisplay.MODES);effect.setSelectedIndex(Math.max(0,Math.min(4,preferences.getInt("channelEffect",0))));meter.setMode(effect.getSelectedIndex());effect.addActionListener(e->{meter.setMode(effect.getSelectedIndex());preferences.putInt("channelEffect",effect.getSelectedIndex());});JPanel effectRow=new JPanel(new FlowLayout(FlowLayout.LEFT,10,0));effectRow.add(new JLabel("Channel display"));effectRow.add(effect);effectRow.setMaximumSize(new Dimension(Integer.MAX_VALUE,30));col.add(effectRow);progress.setStringPainted(true);progress.setMaximumSize(new Dimension(Integer.MAX_VALUE,22));col.add(progress);col.add(Box.createVerticalStrut(10));JPanel sidRow=new JPanel(new FlowLayout(FlowLayout.LEFT,10,0));sidRow.add(new JLabel("Original SID level"));sidRow.add(sidLevel);sidRow.add(new JLabel("%"));sidRow.setMaximumSize(new Dimension(Integer.MAX_VALUE,30));col.add(sidRow);col.add(Box.createVerticalStrut(8));
    // BoxLayout places children by alignmentX, so every column child is set to left alignment to
    // keep the rows flush.
    log.setEditable(false);log.setFont(new Font("Monospaced",Font.PLAIN,12));log.setLineWrap(true);log.setWrapStyleWord(true);JScrollPane scroll=new JScrollPane(log);scroll.setBorder(card("ACTIVITY"));scroll.setPreferredSize(new Dimension(800,190));scroll.setMinimumSize(new Dimension(200,120));col.add(scroll);JPanel footer=new JPanel(new BorderLayout());footer.add(new JLabel("By Example Crew"),BorderLayout.WEST);footer.add(new JLabel("For retroISTANBUL Wild Compo"),BorderLayout.EAST);p.add(footer,BorderLayout.SOUTH);for(Component c:col.getComponents()){if(c instanceof JComponent)((JComponent)c).setAlignmentX(LEFT_ALIGNMENT);}
    // Listen stops the SID preview first, and Original stops the AY preview first, so only one
    // player sounds at a time. Original passes the three selected voice indices. A profile change
    // rebuilds the format list before invalidating, and a routing change also refreshes which
    // voice combos are enabled.
    open.addActionListener(e->openFile());convert.addActionListener(e->capture());cancel.addActionListener(e->{if(worker!=null)worker.cancel(true);});listen.addActionListener(e->{original.stop();if(result!=null)audio.play(result,this::append);});originalButton.addActionListener(e->{audio.stop();if(input!=null){original.setVoices(new int[]{voiceA.getSelectedIndex(),voiceB.getSelectedIndex(),voiceC.getSelectedIndex()});original.play(input,(Integer)song.getValue(),this::append);}});stop.addActionListener(e->{audio.stop();original.stop();});export.addActionListener(e->save());sidLevel.addChangeListener(e->{int level=(Integer)sidLevel.getValue();original.setGain(level/100.0);preferences.putInt("sidPreviewLevel",level);});song.addChangeListener(e->invalidateResult());duration.addChangeListener(e->invalidateResult());profile.addActionListener(e->{updateTargets();invalidateResult();});routing.addActionListener(e->{invalidateResult();voiceState();});voiceA.addActionListener(e->invalidateResult());voiceB.addActionListener(e->invalidateResult());voiceC.addActionListener(e->invalidateResult());
    // playback position shown as mm:ss at 50 frames per second
    new Timer(40,e->{meter.repaint();if(result!=null){int f=Math.min(audio.frame(),result.count()-1);time.setText(String.format("%02d:%02d",f/3000,(f/50)%60));}stop.setEnabled(audio.isPlaying()||original.isPlaying());listen.setEnabled(result!=null&&!busy&&!audio.isPlaying());}).start();
    // Closing stops both players and cancels any conversion. The first state(false) leaves
    // Convert, Listen and Export disabled until a file and a result exist.
    addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e){audio.stop();original.stop();if(worker!=null)worker.cancel(true);}});stop.setEnabled(false);state(false);append("Open a SID file. PSID and RAM-resident RSID with CIA/NMI are supported. Dual PSID: choose three voices or automatic reduction. BASIC/ROM-dependent RSID and triple-SID remain unsupported.");
  }
  /**
   * A 2x4 GridLayout fills row by row, so the four labels form the top row and each field lands
   * under its label.
   */
  JPanel grid(String title,String[] labels,JComponent... fields){JPanel p=new JPanel(new GridLayout(2,4,16,6));p.setBorder(card(title));for(String s:labels)p.add(new JLabel(s));for(JComponent c:fields)p.add(c);p.setMaximumSize(new Dimension(Integer.MAX_VALUE,95));return p;}
  /**
   * Wraps a coloured titled line border around 12 px of inner padding.
   */
  Border card(String title){TitledBorder b=BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(67,77,90)),title);b.setTitleColor(new Color(153,171,187));return new CompoundBorder(b,new EmptyBorder(12,12,12,12));}
  /**
   * Worker threads can call this because the text update is queued onto the event thread; moving
   * the caret to the end keeps the newest line in view.
   */
  void append(String s){SwingUtilities.invokeLater(()->{log.append(s+"\n");log.setCaretPosition(log.getDocument().getLength());});}
  /**
   * Skipped while busy, and also while updateVoices rebuilds the combos, whose removeAllItems and
   * setSelectedIndex calls fire action events. Otherwise it stops both previews, drops the result
   * and disables Listen and Export.
   */
  void invalidateResult(){if(!busy&&!updating){audio.stop();original.stop();result=null;summary.setText("Settings changed - convert to update preview");state(false);}}
  /**
   * With next=2 this builds six entries, "SID 1 / A" through "SID 2 / C"; i=4 gives "SID 2 / B".
   * The defaults 0,1,2 pick the first chip's voices and routing returns to manual; voiceState runs
   * after the flag is cleared.
   */
  void updateVoices(int next){updating=true;chips=next;voiceA.removeAllItems();voiceB.removeAllItems();voiceC.removeAllItems();for(int i=0;i<next*3;i++){String s="SID "+(i/3+1)+" / "+(char)('A'+i%3);voiceA.addItem(s);voiceB.addItem(s);voiceC.addItem(s);}voiceA.setSelectedIndex(0);voiceB.setSelectedIndex(1);voiceC.setSelectedIndex(2);routing.setSelectedIndex(0);updating=false;voiceState();}
  /**
   * Non-HQ profiles rebuild the two formats, selecting CPR, only when the list does not already
   * hold two, so switching between non-HQ profiles keeps the user's choice.
   */
  void updateTargets(){if("HQ DAC (4 MB, stereo)".equals(profile.getSelectedItem())){format.removeAllItems();format.addItem("Files / RAM folder");}else if(format.getItemCount()!=2){format.removeAllItems();format.addItem("DSK - CPC 128K");format.addItem("CPR - Plus 64K");format.setSelectedIndex(1);}}
  /**
   * Routing is enabled only for two chips, while idle, without the software player and without a
   * DAC profile; the voice combos also require manual routing.
   */
  void voiceState(){boolean dac=String.valueOf(profile.getSelectedItem()).startsWith("Sample DAC")||"HQ DAC (4 MB, stereo)".equals(profile.getSelectedItem());routing.setEnabled(!busy&&chips==2&&!softwarePlayer&&!dac);boolean enableVoices=!busy&&!softwarePlayer&&!dac&&routing.getSelectedIndex()==0;voiceA.setEnabled(enableVoices);voiceB.setEnabled(enableVoices);voiceC.setEnabled(enableVoices);}
  /**
   * Cancel enables only while busy with a stored worker, so exports, which never set worker, show
   * no Cancel. Format locks under the HQ profile because only one choice exists.
   */
  void state(boolean b){busy=b;open.setEnabled(!b);originalButton.setEnabled(!b&&input!=null);song.setEnabled(!b);duration.setEnabled(!b);profile.setEnabled(!b);format.setEnabled(!b&&!"HQ DAC (4 MB, stereo)".equals(profile.getSelectedItem()));convert.setEnabled(!b&&input!=null);cancel.setEnabled(b&&worker!=null);listen.setEnabled(!b&&result!=null);export.setEnabled(!b&&result!=null);voiceState();}
  /**
   * inspect and chipCount run before any field changes, so a file that fails leaves the previous
   * input in place. The last folder is remembered. An RSID forces the sample DAC profile and CPR,
   * and that profile change fires invalidateResult through its listener.
   */
  void openFile(){JFileChooser chooser=new JFileChooser(preferences.get("sidDirectory",System.getProperty("user.home")));chooser.setFileFilter(new FileNameExtensionFilter("SID music","sid"));if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;try{Path f=chooser.getSelectedFile().toPath();SIDFile sid=Conversion.inspect(f);int count=Conversion.chipCount(f);audio.stop();original.stop();result=null;input=f;preferences.put("sidDirectory",f.toAbsolutePath().getParent().toString());softwarePlayer=TristarSoftSynth.matches(sid);updateVoices(count);title.setText(sid.getTitle());details.setText(sid.getAuthor()+" / "+sid.getReleased()+" / "+count+" SID chip(s)"+(softwarePlayer?" / 4 software voices -> 3 AY":""));song.setModel(new SpinnerNumberModel(sid.getStartSong(),1,sid.getSongs(),1));if(sid.isRSID()){profile.setSelectedItem("Sample DAC (8 kHz, mono)");format.setSelectedIndex(1);}summary.setText("Ready: "+f.getFileName());state(false);}catch(Exception e){fail(e);}}
  /**
   * All settings are copied into finals on the event thread, so the conversion works from a fixed
   * snapshot. worker is assigned before state(true) so that Cancel enables. In done(), 1500 frames
   * show as 30.00 s; an HQ result selects the folder entry, and packed data over 65536 bytes
   * selects CPR. Cancellation surfaces from get() as CancellationException.
   */
  void capture(){audio.stop();original.stop();final Path f=input;final int subtune=(Integer)song.getValue(),seconds=(Integer)duration.getValue();final String profileText=(String)profile.getSelectedItem();final boolean auto=routing.getSelectedIndex()==1;final int[] voices=auto?new int[]{0,1,2}:new int[]{voiceA.getSelectedIndex(),voiceB.getSelectedIndex(),voiceC.getSelectedIndex()};result=null;progress.setValue(0);worker=new SwingWorker<Conversion.Result,Void>(){protected Conversion.Result doInBackground()throws Exception{return Conversion.convert(f,subtune,seconds,profileText,voices,auto,Studio.this::append,p->SwingUtilities.invokeLater(()->Studio.this.progress.setValue(p)));}protected void done(){try{result=get();summary.setText(String.format("%.2f s / %,d frames / %,d packed bytes / %s",result.count()/50.0,result.count(),result.packed.length,result.hq!=null?"HQ RAM folder":result.packed.length<=65536?"DSK, CPR or files":"CPR recommended"));if(result.hq!=null)format.setSelectedIndex(0);else if(result.packed.length>65536)format.setSelectedIndex(1);}catch(CancellationException e){append("Cancelled.");}catch(Exception e){fail(e);}finally{worker=null;state(false);}}};state(true);worker.execute();}
  /**
   * An HQ result goes to saveFolder instead. The suggested name drops a trailing .sid in any case,
   * so "Tune.SID" becomes "Tune.dsk"; a name typed without the extension gets it appended.
   * snapshot keeps the export on this result even if settings later clear the field.
   */
  void save(){if(result.hq!=null){saveFolder();return;}final boolean cpr=format.getSelectedIndex()==1;JFileChooser chooser=new JFileChooser();chooser.setSelectedFile(new File(input.getFileName().toString().replaceFirst("(?i)\\.sid$","")+(cpr?".cpr":".dsk")));if(chooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)return;Path suggested=chooser.getSelectedFile().toPath();String extension=cpr?".cpr":".dsk";if(!suggested.toString().toLowerCase().endsWith(extension))suggested=suggested.resolveSibling(suggested.getFileName()+extension);final Path output=suggested;if(Files.exists(output)&&JOptionPane.showConfirmDialog(this,"Replace "+output.getFileName()+"?","Existing export",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return;final Conversion.Result snapshot=result;audio.stop();original.stop();state(true);cancel.setEnabled(false);new SwingWorker<Void,Void>(){protected Void doInBackground()throws Exception{Exporter.export(snapshot,output,cpr,null,Studio.this::append);return null;}protected void done(){try{get();append(cpr?"Ready: Plus/GX4000 cartridge (64K).":"Ready: CPC 128K disk, RUN\"MUSIC\".");}catch(Exception e){fail(e);}finally{state(false);}}}.execute();}
  /**
   * Asks to confirm only when CODE.BIN or MUSIC.BAS already exists in the chosen folder; the final
   * message depends on whether the snapshot holds HQ data.
   */
  void saveFolder(){JFileChooser chooser=new JFileChooser();chooser.setDialogTitle("Export individual CPC files into folder");chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);if(chooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)return;Path directory=chooser.getSelectedFile().toPath();if((Files.exists(directory.resolve("CODE.BIN"))||Files.exists(directory.resolve("MUSIC.BAS")))&&JOptionPane.showConfirmDialog(this,"Replace existing IXVETEC files in this folder?","Existing export",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)return;final Conversion.Result snapshot=result;audio.stop();original.stop();state(true);cancel.setEnabled(false);new SwingWorker<Void,Void>(){protected Void doInBackground()throws Exception{Exporter.exportFiles(snapshot,directory,Studio.this::append);return null;}protected void done(){try{get();append(snapshot.hq!=null?"Ready: RUN\"DISC\", expansion RAM required.":"Ready: RUN\"MUSIC\", CPC 128K.");}catch(Exception e){fail(e);}finally{state(false);}}}.execute();}
  /**
   * get() wraps worker failures in ExecutionException, so the cause is unwrapped to show the real
   * error. When the message is null the dialog shows toString instead.
   */
  void fail(Exception e){Throwable cause=e instanceof ExecutionException?e.getCause():e;append("ERROR: "+cause.getMessage());JTextArea area=new JTextArea(cause.getMessage()==null?cause.toString():cause.getMessage());area.setEditable(false);area.setLineWrap(true);area.setWrapStyleWord(true);area.setForeground(new Color(229,235,240));area.setBackground(new Color(25,29,35));area.setFont(new Font("SansSerif",Font.PLAIN,14));area.setColumns(52);area.setRows(4);JOptionPane.showMessageDialog(this,area,"IXVETEC",JOptionPane.ERROR_MESSAGE);}
}
