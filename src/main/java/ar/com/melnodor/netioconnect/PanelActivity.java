/*
 * Shows a keypad panel that sends key presses over the shared connection in
 * ConfigApp.threadConnected and shows zone and status lights from the status lines it receives
 * back. onStart switches the link into keybus mode and asks for status, and onStop leaves that
 * mode. Received text goes through setData into the inner Panel, which buffers it, splits out
 * "XXX:payload\r\n" frames and, for STQ frames, stores the twelve fields and posts setLPanel to
 * the UI thread. setLPanel paints each light from those fields and plays the buzzer pattern
 * through playBeep, which each key press also calls.
 */
package ar.com.melnodor.netioconnect;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.StringTokenizer;

public class PanelActivity extends AppCompatActivity {

    /**
     * Action bar item that shows the connection icon; set in onCreateOptionsMenu and also stored
     * in ConfigApp.BT_ICON_ACTIVO.
     */
    MenuItem fld_BT_LOCAL;
    /**
     * Created in onCreate and null before that, so every other method relies on onCreate having
     * run first.
     */
    Panel PANEL = null;
    /**
     * Blink animation for every light in the blinking state; built in onCreate and handed to
     * Panel.
     */
    Animation anim=null;







    ////////////////////////////////////////        TECLADO PANEL
    View.OnTouchListener touch=new View.OnTouchListener() {
        // X position of the last DOWN, UP or CANCEL event; the UP position is compared against it
        // to tell a tap from a swipe.
        private int oldX;
        private int newX;

        public boolean onTouch(View v, MotionEvent event) {

            // Only DOWN, UP and CANCEL reach the bookkeeping below. Any other action, such as a
            // move, returns at once and leaves oldX and the selected state as they were.
            switch(event.getAction()){
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_UP:
                    // Example: DOWN at x=100 and UP at x=130 is a slide of 30, so the key is sent
                    // only if MIN_SWIPE_DISTANCE is 30 or more.
                    this.newX =(int)event.getX();
                    // Solo se envia la tecla si el dedo no se deslizo
                    if(Math.abs(this.newX -this.oldX) <= ConfigApp.MIN_SWIPE_DISTANCE){
                        // Every check below runs, so the last one matching the view id decides the
                        // key. An id not listed leaves the empty key, which is sent as "kby:\r\n".
                        String tecla="";
                        if (v.getId()==R.id.tecla0)       tecla="0";
                        if (v.getId()==R.id.tecla1)       tecla="1";
                        if (v.getId()==R.id.tecla2)       tecla="2";
                        if (v.getId()==R.id.tecla3)       tecla="3";
                        if (v.getId()==R.id.tecla4)       tecla="4";
                        if (v.getId()==R.id.tecla5)       tecla="5";
                        if (v.getId()==R.id.tecla6)       tecla="6";
                        if (v.getId()==R.id.tecla7)       tecla="7";
                        if (v.getId()==R.id.tecla8)       tecla="8";
                        if (v.getId()==R.id.tecla9)       tecla="9";
                        if (v.getId()==R.id.tecla_a)      tecla="*";
                        if (v.getId()==R.id.tecla_n)      tecla="#";
                        if (v.getId()==R.id.tecla_a)      tecla="*";
                        if (v.getId()==R.id.tecla_p)      tecla="@P";
                        if (v.getId()==R.id.tecla_f)      tecla="@F";
                        if (v.getId()==R.id.tecla_au)     tecla="@A";

                        // BUZZER_CONF gives one beep2 sound, played on its own thread, before the
                        // key is written.
                        playBeep(PANEL.BUZZER_CONF);
                        // Without a connection the key still beeps but nothing is sent. With one,
                        // key "5" goes out as "kby:5\r\n".
                        if (ConfigApp.threadConnected!=null)
                            ConfigApp.threadConnected.write(PANEL.getKby(tecla));

                    }
                    break;

                default:
                    return true;
            }
            // Stores this event's position so the next UP can measure the slide from it; on DOWN
            // this is the start point.
            oldX= (int) event.getX();
            // Highlights the key only while it is pressed: DOWN selects it, and UP or CANCEL
            // clears it.
            v.setSelected((event.getAction() == MotionEvent.ACTION_DOWN));

            return true;
        }
    };
















    ////////////////    CLASE PANEL




    ////////////////////////////////////////////////////////////////////////////////////////////////
    class Panel {

        /**
         * Light state codes as they arrive in each STQ field: off, on and blinking.
         */
        final String APAGADO = "0";
        final String ENCENDIDO = "1";
        final String PARPADEANDO = "2";

        static final String CRLF = "\r\n";

        static final char CR = 0x0D;
        static final char LF = 0x0A;

        //codigos de buzzer
        static final String BUZZER_OFF = "0";       //Apagado
        /**
         * Buzzer codes as they arrive in the STQ BZ field; playBeep turns each one into a number
         * of beeps, a pause and a sound.
         */
        static final String BUZZER_BEEP = "1";      //1 Beep de reconocimiento
        static final String BUZZER_CONF = "2";      //beep para comandos keybus
        static final String BUZZER_2BEEP = "3";     //2 Beeps de comandos inválidos
        static final String BUZZER_3BEEP = "4";     //3 Beeps


        static final String BUZZER_TO = "5";        //Time out de programación
        static final String BUZZER_TFA = "6";       //Time out de entrada o IFE
        static final String BUZZER_AL = "7";         //Alarma

        /**
         * Last reported state of zones 1 to 8. Each is "0" (off) until the first STQ frame
         * arrives.
         */
        String Z01="0", Z02="0", Z03="0", Z04="0", Z05="0", Z06="0", Z07="0", Z08="0";
        /**
         * Last reported RY, AR and SY light states and, below them, the buzzer code, with the same
         * defaults.
         */
        String RY="0", AR="0", SY="0";
        String BZ="0";

        /**
         * Parser state kept between setData calls: whether a name was found whose payload end is
         * still awaited, that name, the position of its ':' in datas, and the unparsed received
         * text.
         */
        boolean comandoIn = false;
        String comando = "";
        int comandoPos = 0;
        String datas = "";

        /**
         * Protocol strings: "keybus" is sent in onStart and "+++" in onStop, "kby:" prefixes a
         * key, and STQ, KBY and EVE are frame names, of which only STQ is acted on.
         */
        final String BEGIN = "keybus";
        final String END = "+++";
        final String WRITECHR = "kby:";
        final String STQ = "STQ";
        final String KBY = "KBY";
        final String EVE = "EVE";
        final String CMDTAG = ":";

        PanelActivity panelActivity;



        Animation anim =null;

        public Panel(PanelActivity conx, Animation anim) {
            this.panelActivity = conx;
            this.anim = anim;
        }


        public String getKby(String kby) {
            return WRITECHR + kby + CRLF;
        }





        /**
         * Appends the chunk to datas and handles every complete frame, keeping any partial frame
         * for the next call. A frame name is the three characters before a ':', and its payload
         * runs to the next "\r\n".
         */
        public void setData(String data) {

            // The ':' search starts at the old buffer length, so only newly appended text is
            // scanned for a new frame.
            int pos = this.datas.length();

            datas = datas + data;

            while(true) {

                if (comandoIn==false) {

                    System.out.println("POS: <" + pos + ">");
                    pos = datas.indexOf(CMDTAG, pos);
                    System.out.println("POS: <" + pos + ">");

                    // A ':' within the first three characters leaves no room for a name. The loop
                    // stops, and the next call starts its search after it.
                    if (pos!=-1 && pos>=3) {
                        // Example: datas "xxSTQ:1,0\r\n" has ':' at 5, so the name is substring(2,
                        // 5) = "STQ".
                        comando = datas.substring(pos - 3, pos);
                        System.out.println("CMD: <" + comando + ">");
                        comandoIn = true;
                        comandoPos = pos;
                    } else
                        break;

                } else {

                    // While a frame is open, each call searches for its end from the stored ':'
                    // position. This way an end that arrives in a later chunk is still found.
                    int posF = datas.indexOf("\r\n", comandoPos);

                    if (posF!=-1) {
                        // The payload excludes the ':' and the "\r\n"; for the example above it is
                        // "1,0".
                        String datos = datas.substring(comandoPos + 1, posF);
                        System.out.println("DATA: <" + datos + ">");
                        comandoIn = false;
                        comandoPos = 0;
                        // Drops everything up to and including the "\r\n", so any text before the
                        // frame name is discarded too.
                        datas = datas.substring(posF + 2, datas.length());
                        procesaComando(comando, datos);
                        // The remaining text may already hold more frames, so the search restarts
                        // at its beginning.
                        pos = 0;
                    } else
                        break;
                }

            }
            System.out.println("RESTO: <" + datas + ">");
        }


        /**
         * Only STQ frames change state; a frame with any other name is consumed and ignored.
         */
        void procesaComando(String comando, String datos) {

                    if (comando.equals(STQ)) {
                        // The payload needs at least twelve comma-separated values: zones 8 down
                        // to 1, then RY, AR, SY and BZ. With fewer, nextToken throws
                        // NoSuchElementException after the earlier fields have already been
                        // updated. Empty values between commas are skipped, not counted.
                        StringTokenizer st = new StringTokenizer(datos, ",");

                        Z08 = st.nextToken();
                        Z07 = st.nextToken();
                        Z06 = st.nextToken();
                        Z05 = st.nextToken();
                        Z04 = st.nextToken();
                        Z03 = st.nextToken();
                        Z02 = st.nextToken();
                        Z01 = st.nextToken();
                        RY = st.nextToken();
                        AR = st.nextToken();
                        SY = st.nextToken();
                        BZ = st.nextToken();

                        // Views may only be changed on the UI thread, so the repaint is posted
                        // there rather than run on the thread that delivered the data.
                        panelActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                panelActivity.setLPanel();
                            }
                        });


                    }
            }




    public String getBuzzer() {
        return this.BZ;
    }
    /**
     * Maps zone 1 to 8 to a color resource for its state. Any other zone number falls back to the
     * off state, and a state code other than 0, 1 or 2 gives ZONA_ERROR.
     */
    public int getZona(int zona) {
        String estado = APAGADO;
        switch (zona) {
            case 1: {
                estado = Z01;
                break;
            }
            case 2: {
                estado = Z02;
                break;
            }
            case 3: {
                estado = Z03;
                break;
            }
            case 4: {
                estado = Z04;
                break;
            }
            case 5: {
                estado = Z05;
                break;
            }
            case 6: {
                estado = Z06;
                break;
            }
            case 7: {
                estado = Z07;
                break;
            }
            case 8: {
                estado = Z08;
                break;
            }
            default:
                break;
        }

        if (estado.equals(APAGADO)) return R.color.ZONA_APAGADO;
        if (estado.equals(ENCENDIDO)) return R.color.ZONA_ENCENDIDO;
        if (estado.equals(PARPADEANDO)) return R.color.ZONA_PARPADEANDO;
        return R.color.ZONA_ERROR;
    }


    /**
     * Paints one zone label. Unlike getZona, an unknown state code leaves the background as it was
     * and only clears the animation.
     */
    void setZona(int zona, TextView label) {
            String estado = APAGADO;
            switch (zona) {
                case 1: {
                    estado = Z01;
                    break;
                }
                case 2: {
                    estado = Z02;
                    break;
                }
                case 3: {
                    estado = Z03;
                    break;
                }
                case 4: {
                    estado = Z04;
                    break;
                }
                case 5: {
                    estado = Z05;
                    break;
                }
                case 6: {
                    estado = Z06;
                    break;
                }
                case 7: {
                    estado = Z07;
                    break;
                }
                case 8: {
                    estado = Z08;
                    break;
                }
                default:
                    break;
            }

            // Clearing first stops the blink when a zone changes from blinking to on or off.
            label.clearAnimation();
            if (estado.equals(APAGADO))     label.setBackgroundResource(R.color.ZONA_APAGADO);
            if (estado.equals(ENCENDIDO))   label.setBackgroundResource(R.color.ZONA_ENCENDIDO);
            // Blinking shows the on color, faded in and out by the single animation object the
            // panel holds.
            if (estado.equals(PARPADEANDO)) {
                label.setBackgroundResource(R.color.ZONA_ENCENDIDO);
                label.setAnimation(panelActivity.PANEL.anim);
            }
    }

        /**
         * Same painting rule as setZona, using SY colors; setAr and setRy below repeat it for AR
         * and RY.
         */
        public void setSy(TextView label) {
            label.clearAnimation();
            if (SY.equals(APAGADO))     label.setBackgroundResource(R.color.SY_APAGADO);
            if (SY.equals(ENCENDIDO))   label.setBackgroundResource(R.color.SY_ENCENDIDO);
            if (SY.equals(PARPADEANDO)) {
                label.setBackgroundResource(R.color.SY_ENCENDIDO);
                label.setAnimation(panelActivity.PANEL.anim);
            }
        }

        public void setAr(TextView label) {
            label.clearAnimation();
            if (AR.equals(APAGADO))     label.setBackgroundResource(R.color.AR_APAGADO);
            if (AR.equals(ENCENDIDO))   label.setBackgroundResource(R.color.AR_ENCENDIDO);
            if (AR.equals(PARPADEANDO)) {
                label.setBackgroundResource(R.color.AR_ENCENDIDO);
                label.setAnimation(panelActivity.PANEL.anim);
            }
        }

        public void setRy(TextView label) {
            label.clearAnimation();
            if (RY.equals(APAGADO))     label.setBackgroundResource(R.color.RY_APAGADO);
            if (RY.equals(ENCENDIDO))   label.setBackgroundResource(R.color.RY_ENCENDIDO);
            if (RY.equals(PARPADEANDO)) {
                label.setBackgroundResource(R.color.RY_ENCENDIDO);
                label.setAnimation(panelActivity.PANEL.anim);
            }
        }


        /**
         * Line sent in onStart to enter keybus mode: "keybus\r\n".
         */
        public String getKeybus() {
            return BEGIN + CRLF;
        }
        /**
         * Status request "STQ0\r\n", sent in onStart right after the mode line.
         */
        public String getStq0() {
            return STQ+"0" + CRLF;
        }
        /**
         * Line "+++\r\n", sent in onStop to leave keybus mode.
         */
        public String getThreeplus() {
            return END + CRLF;
        }

        /**
         * These return the bare markers without "\r\n", unlike the getters above.
         */
        public String setBegin() {
            return BEGIN;
        }

        public String setEnd() {
            return END;
        }



    }







    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel);

        ConfigApp.setOrientacion(this);


        // Fades between 30% and full opacity, 600 ms each way, and reverses forever, so one full
        // blink takes 1200 ms.
        anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(600);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        // Panel must exist before onStart, which calls its getters.
        PANEL = new Panel(this, anim);

    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_panel, menu);

            // Obtenemos el item
            fld_BT_LOCAL = menu.findItem(R.id.action_panel_ntcom);

            // Asignamos la referencia
            ConfigApp.BT_ICON_ACTIVO = fld_BT_LOCAL;

            //Asignamos el icono correspondiente
            if (ConfigApp.threadConnected==null)
                ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
            else
                ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);

            // Keys are wired and lights painted once the menu is built, after onCreate has set the
            // layout. setLPanel shows whatever state Panel holds at that moment.
            teclado_accion();
            setLPanel();

            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle action bar item clicks here.
            int id = item.getItemId();


            // The back item closes the activity; the event is still passed on to the superclass.
            if (id == R.id.action_panel_back) {
                salir(null);
            }

            return super.onOptionsItemSelected(item);
        }



    public void salir(View v) {
        super.finish();
    }
    @Override
    public void onStart(){
        super.onStart();

        ConfigApp.setOrientacion(this);

        // The mode line must go out before the status request. Without a connection nothing is
        // sent, the activity is not registered in ConfigApp, and the lights keep their last
        // values.
        if (ConfigApp.threadConnected!=null) {
            ConfigApp.threadConnected.write(PANEL.getKeybus());
            ConfigApp.panelActivity=this;
            ConfigApp.KEYBUSMODE=true;

            ConfigApp.threadConnected.write(PANEL.getStq0());
        }
    }

    @Override
    public void onStop() {
        // Leaves keybus mode and unregisters the activity before stopping, but only while a
        // connection exists.
        if (ConfigApp.threadConnected!=null) {
            ConfigApp.threadConnected.write(PANEL.getThreeplus());
            ConfigApp.panelActivity=null;
            ConfigApp.KEYBUSMODE=false;
        }
        super.onStop();

    }



    /**
     * Attaches the one shared touch listener to all fifteen keys. findViewById returns null until
     * setContentView has run, so this must follow onCreate.
     */
    void teclado_accion(){
        ImageButton tecla;
        tecla=(ImageButton)findViewById(R.id.tecla0);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla1);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla2);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla3);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla4);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla5);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla6);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla7);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla8);
        tecla.setOnTouchListener(touch);
        tecla=(ImageButton)findViewById(R.id.tecla9);
        tecla.setOnTouchListener(touch);

        ImageButton tecla_a;
        tecla_a=(ImageButton)findViewById(R.id.tecla_a);
        tecla_a.setOnTouchListener(touch);

        ImageButton tecla_n;
        tecla_n=(ImageButton)findViewById(R.id.tecla_n);
        tecla_n.setOnTouchListener(touch);

        ImageButton tecla_p;
        tecla_p=(ImageButton)findViewById(R.id.tecla_p);
        tecla_p.setOnTouchListener(touch);

        ImageButton tecla_f;
        tecla_f=(ImageButton)findViewById(R.id.tecla_f);
        tecla_f.setOnTouchListener(touch);

        ImageButton tecla_au;
        tecla_au=(ImageButton)findViewById(R.id.tecla_au);
        tecla_au.setOnTouchListener(touch);
        // Gives the @A key the off-zone color as its background.
        tecla_au.setBackgroundResource(R.color.ZONA_APAGADO);
    }




    ////////////////    MANEJO DEL PANEL

    void setLPanel(){

        // Repaints every light from the state Panel holds. It must run on the UI thread, which is
        // why procesaComando posts it there.
        PANEL.setZona(1, (TextView)findViewById(R.id.z01));
        PANEL.setZona(2, (TextView)findViewById(R.id.z02));
        PANEL.setZona(3, (TextView)findViewById(R.id.z03));
        PANEL.setZona(4, (TextView)findViewById(R.id.z04));
        PANEL.setZona(5, (TextView)findViewById(R.id.z05));
        PANEL.setZona(6, (TextView)findViewById(R.id.z06));
        PANEL.setZona(7, (TextView)findViewById(R.id.z07));
        PANEL.setZona(8, (TextView)findViewById(R.id.z08));

        PANEL.setSy((TextView)findViewById(R.id.panel_sy));
        PANEL.setAr((TextView)findViewById(R.id.panel_ar));
        PANEL.setRy((TextView)findViewById(R.id.panel_ry));

        // Sounds the reported buzzer code on every repaint. Code "0" and any unknown code give
        // zero beeps.
        playBeep(PANEL.getBuzzer());

    }


    /**
     * Each call starts a new thread, so the sleeps between beeps never block the UI, and two calls
     * can sound at the same time.
     */
    public void playBeep(final String tipo) {
        System.out.println("BUZZER: "+  tipo);

        final Context context = this;

        Thread t = new Thread() {
            public void run() {
                int beeps=0, sonido=0;
                // pausa is the pause in ms after each beep: 50 by default, 10 for TFA and TO, and
                // 0 for AL.
                int sonados=0, pausa=50;

                // Example: "3" gives two beep2 sounds, each followed by a wait of its duration
                // plus 50 ms; "7" gives five beep sounds with no gap.
                if (tipo.equals(PANEL.BUZZER_CONF)) beeps = 1;          //1 BEEP
                if (tipo.equals(PANEL.BUZZER_BEEP)) beeps = 1;          //1 BEEP
                if (tipo.equals(PANEL.BUZZER_2BEEP)) beeps = 2;         //2 Beeps de comandos inválidos
                if (tipo.equals(PANEL.BUZZER_3BEEP)) beeps = 3;         //3 Beeps
                if (tipo.equals(PANEL.BUZZER_TFA)) {beeps=3; pausa=10;} //Time out de entrada o IFE
                if (tipo.equals(PANEL.BUZZER_TO)) {beeps=2; pausa=10;} //Time out de programación
                if(tipo.equals(PANEL.BUZZER_AL))                    //Alarma
                {
                    sonido=R.raw.beep;
                    beeps = 5;
                    pausa=0;
                } else                                              //Cualquier otro BEEP de teclado
                    sonido=R.raw.beep2;

            while(sonados<beeps)
                {
                    // A new player is made for each beep. Each wait lasts the sound's duration
                    // plus pausa, and then the player is released.
                    final MediaPlayer mp = MediaPlayer.create(context, sonido);
                    mp.start();
                    sonados++;
                    try {
                        Thread.sleep(mp.getDuration() + pausa);
                        mp.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }





    /**
     * Entry point for received text. The parse runs on the caller's thread, and only the repaint
     * is posted to the UI thread.
     */
    public void setData(String data){
        PANEL.setData(data);
    }



}
