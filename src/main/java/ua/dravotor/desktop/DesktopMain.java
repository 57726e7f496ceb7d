package ua.dravotor.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import ua.dravotor.core.SaveStore;
import ua.dravotor.engine.GameClient;
import ua.dravotor.engine.Painter;
import ua.dravotor.engine.Residents;
import ua.dravotor.net.RealmWire;
import ua.dravotor.net.RemoteSession;

public final class DesktopMain {
    // The online game service; -Ddravotor.online=URL points the client at another one.
    static final String ONLINE=System.getProperty("dravotor.online","https://api.realm.example");
    public static void main(String[] args) throws Exception {
        File save = new File(System.getenv("LOCALAPPDATA") != null ? System.getenv("LOCALAPPDATA") : System.getProperty("user.home"), "DravotorNative/save.dat");
        for (int i = 0; i < args.length; i++) if (args[i].equals("--save") && i + 1 < args.length) save = new File(args[++i]);
        // Headless mode: render a single frame into a PNG file and exit.
        if (args.length > 0 && args[0].equals("--render")) {
            int width = args.length > 2 ? Integer.parseInt(args[2]) : 1280, height = args.length > 3 ? Integer.parseInt(args[3]) : 800;
            GameClient game = new GameClient(new SaveStore(new File("build/render-save.dat")), System.currentTimeMillis());
            game.camera.reset();
            game.camera.angle = args.length > 4 ? Float.parseFloat(args[4]) : 0f;
            game.camera.zoom = args.length > 5 ? Float.parseFloat(args[5]) : 1f;
            game.scene.followed = args.length > 6 ? Integer.parseInt(args[6]) : -1;
            game.scene.seconds = args.length > 7 ? Double.parseDouble(args[7]) : 23.0;
            game.scene.cutaway = args.length > 8 && Boolean.parseBoolean(args[8]);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); var g = image.createGraphics(); quality(g); game.render(new JavaPainter(g), width, height); g.dispose();
            ImageIO.write(image, "png", new File(args[1])); System.out.println("Rendered " + width + "x" + height); return;
        }
        boolean offline=false; String server=ONLINE; File tokenFile=null, session=new File(save+".session");
        for(int i=0;i<args.length;i++)if(args[i].equals("--offline"))offline=true;else if(args[i].equals("--local"))server=RealmWire.LOCAL;else if(args[i].equals("--server"))server=args[++i];else if(args[i].equals("--token-file"))tokenFile=new File(args[++i]);else if(args[i].equals("--session-file"))session=new File(args[++i]);
        if(offline){open(save,null,session,server);return;}
        if(tokenFile!=null){if(server.equals(ONLINE))server=RealmWire.LOCAL;open(save,LocalConnection.open(server,tokenFile,save,false),session,server);return;}
        RealmWire.Session account=null;try{account=RealmWire.Session.load(session);}catch(IOException ignored){}
        if(account==null&&!login(save,session,server))return;
        if(account!=null){if(account.base.equals(RealmWire.LOCAL))try{LocalConnection.startRealm();}catch(Exception ignored){}open(save,remote(account,save),session,account.base);}
    }
    // Pending changes are kept per server and per account next to the save file.
    private static RemoteSession remote(RealmWire.Session account,File save)throws IOException{String tag=Integer.toHexString(account.base.hashCode());return new RemoteSession(account,new File(save+"."+tag+"."+account.name+".pending"));}
    private static boolean login(File save,File file,String server){return server.equals(ONLINE)?onlineLogin(save,file):localLogin(save,file,server);}
    private static boolean onlineLogin(File save,File file){
        JTextField login=new JTextField(24);JPasswordField password=new JPasswordField(24);
        JPanel form=fields("Ім’я або email",login,"Пароль",password);
        String[] choices={"Увійти","Створити акаунт","Грати офлайн"};
        while(true){
            int choice=JOptionPane.showOptionDialog(null,form,"Dravotor · Вхід",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,choices,choices[0]);
            if(choice<0)return false;
            if(choice==2){open(save,null,file,ONLINE);return true;}
            try{
                RealmWire.Session account=choice==1?registerOnline():RealmWire.login(ONLINE,login.getText().trim(),takePassword(password));
                if(account==null)continue;
                account.save(file);open(save,remote(account,save),file,account.base);return true;
            }catch(IOException problem){accountError(problem);}
        }
    }
    private static RealmWire.Session registerOnline()throws IOException{
        JTextField name=new JTextField(24),email=new JTextField(24);JPasswordField password=new JPasswordField(24);
        JPanel details=fields("Ім’я латиницею",name,"Електронна пошта",email,"Пароль (від 10 символів)",password);
        if(JOptionPane.showConfirmDialog(null,details,"Створити акаунт Dravotor",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)!=JOptionPane.OK_OPTION)return null;
        String address=email.getText().trim();
        String pending=RealmWire.beginRegistration(ONLINE,name.getText().trim(),address,takePassword(password));
        JTextField code=new JTextField(12);JPanel verification=fields("Код із листа Dravotor",code);verification.add(new JLabel("Код дійсний 15 хвилин."));
        String[] choices={"Підтвердити","Надіслати ще раз","Назад"};
        while(true){
            int choice=JOptionPane.showOptionDialog(null,verification,"Підтвердити електронну пошту",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,choices,choices[0]);
            if(choice<0||choice==2)return null;
            try{
                if(choice==0)return RealmWire.verifyEmail(ONLINE,pending,code.getText().trim());
                RealmWire.resendCode(ONLINE,pending);code.setText("");
                JOptionPane.showMessageDialog(null,"Новий код надіслано.","Dravotor",JOptionPane.INFORMATION_MESSAGE);
            }catch(IOException problem){accountError(problem);}
        }
    }
    private static JPanel fields(Object...items){JPanel panel=new JPanel(new GridLayout(0,2,8,8));for(int i=0;i<items.length;i+=2){JLabel label=new JLabel((String)items[i]);JComponent input=(JComponent)items[i+1];label.setLabelFor(input);panel.add(label);panel.add(input);}return panel;}
    private static String takePassword(JPasswordField box){char[] text=box.getPassword();try{return new String(text);}finally{Arrays.fill(text,'\u0000');box.setText("");}}
    private static void accountError(IOException problem){JOptionPane.showMessageDialog(null,problem.getMessage(),"Dravotor",JOptionPane.WARNING_MESSAGE);}
    private static boolean localLogin(File save,File file,String server){JTextField address=new JTextField(server,25),name=new JTextField(25);JPasswordField password=new JPasswordField(25),invite=new JPasswordField(25);JPanel form=new JPanel(new GridLayout(0,2,8,8));form.add(new JLabel("Адреса сервера"));form.add(address);form.add(new JLabel("Ім’я латиницею"));form.add(name);form.add(new JLabel("Пароль, від 10 символів"));form.add(password);form.add(new JLabel("Запрошення (якщо потрібне)"));form.add(invite);String[] options={"Увійти","Створити акаунт","Офлайн","Скасувати"};while(true){int choice=JOptionPane.showOptionDialog(null,form,"Акаунт Dravotor",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);if(choice<0||choice==3)return false;if(choice==2){open(save,null,file,address.getText().trim());return true;}char[] secret=password.getPassword(),inviteCode=invite.getPassword();try{String base=address.getText().trim();if(base.equals(RealmWire.LOCAL))LocalConnection.startRealm();RealmWire.Session account=RealmWire.authenticate(base,name.getText().trim(),new String(secret),new String(inviteCode),choice==1);account.save(file);open(save,remote(account,save),file,account.base);return true;}catch(Exception problem){JOptionPane.showMessageDialog(null,problem.getMessage(),"Не вдалося увійти",JOptionPane.WARNING_MESSAGE);}finally{Arrays.fill(secret,'\u0000');Arrays.fill(inviteCode,'\u0000');password.setText("");invite.setText("");}}}
    private static void open(File save, RemoteSession remote, File session, String server){SwingUtilities.invokeLater(()->{JFrame frame=new JFrame("Dravotor · "+(remote==null?"Офлайн":remote.realm==null?"Локальний сервер":remote.realm.name));GamePanel panel=new GamePanel(new SaveStore(save),remote);panel.client.connectionSettings=()->{String[] actions={"Змінити акаунт","Залишитися"};if(JOptionPane.showOptionDialog(frame,remote==null?"Гра з локальним офлайн-збереженням.":remote.status,"Акаунт Dravotor",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,null,actions,actions[1])!=0)return;panel.client.persist();panel.timer.stop();if(remote!=null)remote.close();frame.dispose();new Thread(()->{try{if(remote!=null&&remote.realm!=null)RealmWire.logout(remote.realm);}catch(IOException ignored){}try{Files.deleteIfExists(session.toPath());}catch(IOException ignored){}login(save,session,server);},"dravotor-account").start();};frame.setContentPane(panel);frame.setSize(1280,840);frame.setMinimumSize(new Dimension(400,720));frame.setLocationRelativeTo(null);frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);frame.addWindowListener(new WindowAdapter(){@Override public void windowClosing(WindowEvent event){panel.client.update(System.currentTimeMillis());panel.client.persist();if(remote!=null)remote.close();panel.timer.stop();frame.dispose();}});frame.setVisible(true);panel.requestFocusInWindow();});
    }
    static void quality(Graphics2D g){g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);} 

    static final class GamePanel extends JPanel {
        final GameClient client; final Timer timer;
        float lastX,lastY,downX,downY; boolean dragging,panning,rotating;
        GamePanel(SaveStore store,RemoteSession session){client=new GameClient(store,System.currentTimeMillis(),session);setFocusable(true);setBackground(new Color(0x111E21));client.connectionSettings=()->JOptionPane.showMessageDialog(this,session==null?"Королівство збережене офлайн.":session.status,"Режим гри",JOptionPane.INFORMATION_MESSAGE);timer=new Timer(33,e->{client.update(System.currentTimeMillis());repaint();});timer.start();
            addMouseListener(new MouseAdapter(){public void mousePressed(MouseEvent e){downX=lastX=e.getX();downY=lastY=e.getY();dragging=false;panning=client.canPan(lastX,lastY);rotating=SwingUtilities.isRightMouseButton(e);requestFocusInWindow();}public void mouseReleased(MouseEvent e){if(!dragging)client.tap(e.getX(),e.getY());panning=false;repaint();}});
            addMouseMotionListener(new MouseMotionAdapter(){public void mouseDragged(MouseEvent e){if(Math.abs(e.getX()-downX)+Math.abs(e.getY()-downY)>6f)dragging=true;if(panning&&dragging){if(rotating)client.rotate((e.getX()-lastX)*0.008f);else client.pan(e.getX()-lastX,e.getY()-lastY);}lastX=e.getX();lastY=e.getY();repaint();}});
            addMouseWheelListener(e->{if(client.canPan(e.getX(),e.getY()))client.zoom((float)Math.pow(1.12,-e.getPreciseWheelRotation()),e.getX(),e.getY());repaint();});
            addKeyListener(new KeyAdapter(){public void keyPressed(KeyEvent e){if(e.getKeyCode()==KeyEvent.VK_ESCAPE)client.mode=0;if(e.getKeyCode()==KeyEvent.VK_M&&client.remote!=null&&client.remote.realm!=null)client.mode=3;if(e.getKeyCode()==KeyEvent.VK_HOME){client.scene.followed=-1;client.camera.reset();}if(e.getKeyCode()==KeyEvent.VK_Q)client.rotate(-0.12f);if(e.getKeyCode()==KeyEvent.VK_E)client.rotate(0.12f);if(e.getKeyCode()==KeyEvent.VK_F){client.scene.followed=(client.scene.followed+1)%Residents.NAMES.length;client.camera.zoom=Math.max(2.1f,client.camera.zoom);}if(e.getKeyCode()==KeyEvent.VK_R)client.scene.cutaway=!client.scene.cutaway;if(e.getKeyCode()==KeyEvent.VK_LEFT)client.pan(30,0);if(e.getKeyCode()==KeyEvent.VK_RIGHT)client.pan(-30,0);if(e.getKeyCode()==KeyEvent.VK_UP)client.pan(0,30);if(e.getKeyCode()==KeyEvent.VK_DOWN)client.pan(0,-30);if(e.isControlDown()&&e.getKeyCode()==KeyEvent.VK_S)client.persist();}});
        }
        protected void paintComponent(Graphics g){super.paintComponent(g);Graphics2D g2=(Graphics2D)g.create();quality(g2);client.render(new JavaPainter(g2),getWidth(),getHeight());g2.dispose();}
    }

    static final class JavaPainter implements Painter {
        static final ThreadLocal<BufferedImage> buffer=new ThreadLocal<>(); final Graphics2D g; Shape old;
        JavaPainter(Graphics2D g){this.g=g;}
        void color(int c){g.setColor(new Color(c,true));}
        @Override public void rect(float x,float y,float w,float h,int c,float r){color(c);g.fill(new RoundRectangle2D.Float(x,y,w,h,r*2,r*2));}
        @Override public void ellipse(float x,float y,float w,float h,int c){color(c);g.fill(new Ellipse2D.Float(x,y,w,h));}
        @Override public void polygon(int c,float... p){color(c);Path2D.Float path=new Path2D.Float();path.moveTo(p[0],p[1]);for(int i=2;i<p.length;i+=2)path.lineTo(p[i],p[i+1]);path.closePath();g.fill(path);}
        @Override public void line(float a,float b,float c,float d,int col,float s){color(col);g.setStroke(new BasicStroke(Math.max(0.5f,s),BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));g.draw(new Line2D.Float(a,b,c,d));}
        @Override public void text(String s,float x,float y,float size,int c,boolean bold){color(c);g.setFont(new Font("Segoe UI",bold?Font.BOLD:Font.PLAIN,Math.round(size)));g.drawString(s,x,y);}
        @Override public void clip(float x,float y,float w,float h){old=g.getClip();g.clip(new Rectangle2D.Float(x,y,w,h));}
        @Override public void unclip(){g.setClip(old);}
        @Override public void raster(int[] pixels,int width,int height,float x,float y){BufferedImage image=buffer.get();if(image==null||image.getWidth()!=width||image.getHeight()!=height){image=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);buffer.set(image);}System.arraycopy(pixels,0,((DataBufferInt)image.getRaster().getDataBuffer()).getData(),0,pixels.length);g.drawImage(image,(int)x,(int)y,null);}
    }
}
