/*
 * Builds the main dashboard screen for one contract: a non-interactive Google map behind a header
 * showing the vehicle name, plate and address, a grid of module widgets filtered by contract type,
 * device type and privileges, and an SOS panel that places phone calls. fillViews drives setup: it
 * adds the map fragment, fills the header text and hands off to either the landscape-tablet or the
 * portrait grid builder, both of which refill activeModules and activeWidgets. A 30-second polling
 * loop, started in onResume and stopped in onPause, reads those maps, as does the EventBus handler
 * that refreshes one widget when its module reports new data. The map callback and
 * updateGpsAddress fill the address text, geocoding on a background thread with a file cache.
 * Emergency and theft calls pass through a confirmation dialog whose result arrives in
 * onActivityResult, and any call lacking CALL_PHONE is retried from onRequestPermissionsResult
 * using the same request code.
 */
package com.tordefen.mobile.dashboardmodule;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.DrawerLayoutManager;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSAddress;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener for every widget tile and as the map-ready callback; fillViews
 * and the layout methods dereference the view fields below directly, so they must be bound before
 * those run.
 */
public class DashboardFragment extends CobraBaseFragment implements View.OnClickListener, OnMapReadyCallback
{
    /**
     * Each code identifies one call type and serves both as the confirmation dialog's request code
     * and as the permission request code, so onActivityResult and onRequestPermissionsResult can
     * both tell which number to dial.
     */
    private static final int REQUEST_CALL_EMERGENCY = 332;
    private static final int REQUEST_CALL_THEFT = 333;
    private static final int REQUEST_CALL_CUSTOMER = 334;
    private static final int REQUEST_CALL_BREAKDOWN = 335;

    //views de la cabecera
    ViewGroup dashboard_root; //scrollview donde esta todo el contenido animable
    RelativeLayout mainViewContainer; //contenedor principal, donde esta el mapa de fondo y la tapa de opacidad
    View opacityLayer; //capa de opacidad que hay sobre el mapa
    View carnameShadow; //recuadro transparente para ocultar los textos del coche del mapa cuando la vista esta bajada

    View carnamebar; //barra de informaci√≥n del coche en la parte superior
    TextView txtCarTitle;
    TextView txtCarSubTitle;
    TextView txtCarAddress;
    TextView txtCarPosDate;

    FrameLayout sosPanelOpacityLayer;
    LinearLayout sosPanel;
    Button sosButton;
    FrameLayout sosPanelMask;

    LinearLayout ivCarIconLayout;
    TextView ivCarIcon;
    TextView tvCarIconName;
    LinearLayout ivCarIconImageLayout;
    ImageView ivCarIconImage;
    TextView tvCarIconImageName;

    GridLayout gridContainer;
    ScrollView scrollView;

    //texto botones del panel del sos
    Button btEmergencyCall;
    Button btDeclareTheft;
    Button btDeclareBreakdown;
    Button btCustomerCall;

    /**
     * Set on the first scroll so prepareAnimations captures the header metrics only once, after
     * the views have real sizes.
     */
    boolean prepared=false;
    /**
     * True once onMapReady has run; onResume and updateGpsAddress skip the address lookup until
     * then.
     */
    boolean mapready=false;

    /**
     * Start position of the car title, captured in prepareAnimations; the Y value becomes
     * translationY, the distance the header text slides up when fully collapsed.
     */
    private float txtCarStartY = 0;
    private float txtCarStartX = 0;

    //metricas de la cabecera, se recuperan en el prepare.
    private float toolbarHeight = 0;
    /**
     * Taken from the opacity layer; headerHeight minus toolbarHeight is the scroll distance over
     * which the header goes from 0 to 100 percent collapsed.
     */
    private float headerHeight = 0;
    private float translationX = 0;
    private float translationY = 0;
    /**
     * Kept so updateViewLayouts can resize the opacity layer on every scroll; the cast requires
     * the layer's parent to be a FrameLayout.
     */
    private FrameLayout.LayoutParams opacityLayerParams;

    /**
     * X uses an accelerating curve, so fades start slowly and then speed up, while Y uses a
     * decelerating one, so text moves fast at first; both map a collapse fraction of 0..1 onto
     * 0..1.
     */
    private AccelerateInterpolator interpolatorX;
    private DecelerateInterpolator interpolatorY;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set up hasOptionsMenu = true
        setHasOptionsMenu(true);
    }

    //preparar la vista (rellenar las info inicial de los views, etc)
    void fillViews(){
        // Returns without touching any view when there is no current contract; the map fragment is
        // added before the login check, so a logged-out user still gets the map but no header
        // text, widgets or SOS setup.
        Contract contract= getCurrentContract();
        if(contract == null) return;
        //instanciar mapa y situar el mapa de la vista en el mapContainer
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        // The map goes into the mapContainer view through a fragment transaction; getMapAsync then
        // calls onMapReady once the map has loaded.
        getFragmentManager().beginTransaction().add(R.id.mapContainer, mapFragment).commit();

        mapFragment.getMapAsync(this);

        if(appLib.getServerLib().getUser() == null) return; //user is not logged

        applyAppFontToViewGroup(dashboard_root);

        //widget para el coche en movimiento
        String find_my_car=Utils.getString("find_my_car", getActivity().getApplicationContext());
        // Both car icon variants get the same localized label, because showCarIcon later decides
        // which of the two stays visible.
        tvCarIconName.setText(find_my_car);

        //widget para la imagen del coche pequena
        tvCarIconImageName.setText(find_my_car);

        //rellenar la informaicon del coche en la cabecera
        if(appConfig().appType == AppConfiguration.APP_TYPE_BIKE
            && appConfig().appName.indexOf("TMAX")>=0
           ){
            // Bike apps that pass the name check get a fixed title, and every other case shows
            // maker and model; the subtitle set in either branch is replaced further down.
            txtCarTitle.setText("My TMAX");
            txtCarSubTitle.setText(contract.asset.plateNumber);
        }
        else{
            txtCarTitle.setText(contract.asset.maker+" " + contract.asset.model);
            txtCarSubTitle.setText(contract.asset.plateNumber);
        }

        //si es coche con mas de una matricula, mostrar las dos
        String plateNumber=  contract.asset.plateNumber;
        // When the contract has analytic sub-contracts, the saved index selects one and its
        // description is appended, e.g. plate 1234ABC with description Trailer gives "1234ABC -
        // Trailer"; the index is also copied into the server library singleton.
        try{
            if (contract.analyticContracts!=null && contract.analyticContracts.size() > 0) {
                CobraServerLibrary.getInstance().currentAnalyticContractIndex =Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
                plateNumber+= " - " +contract.analyticContracts.get(Prefs.getAppPrefs().getCurrentAnalyticContractIndex()).description;
            }
        }
        catch (Exception e){
            // Any failure, such as a saved index beyond the list size, falls back to the bare
            // plate number.
            plateNumber=  contract.asset.plateNumber;
        }

        txtCarSubTitle.setText(plateNumber);

        txtCarAddress.setTextColor(appLib.getAppConfig().getPrimaryTextColor());

        // Some layouts have no separate position date view; when it is absent the date is appended
        // to the address text instead, in both onMapReady and updateGpsAddress.
        if(txtCarPosDate != null) {
            txtCarPosDate.setTextColor(appLib.getAppConfig().getPrimaryTextColor());
        }

        //enviar al panel de mensajes los mensajes de MessageModule
        try{
            // Puts the messages module's fragment into the right drawer; the cast requires the
            // host activity to implement DrawerLayoutManager, and any failure here is only logged
            // so the dashboard still builds.
            CobraUIModule mf= appLib.getModuleWithName("MessagesModule");
            if(mf!=null)
            {
                Logger.debug("Loading messages module to right drawer");
                Fragment modelFragment=mf.getFragment();
                ((DrawerLayoutManager) getActivity()).setRightDrawerContent(modelFragment);
            }

        }
        catch (Exception e){
            Logger.error("MessageModuleError", e);
        }

        // Picks between the model image and the icon-font glyph before the layout code runs, since
        // updateViewLayouts animates whichever one is visible.
        showCarIcon(contract);

        // Both grid builders clear and refill activeModules and activeWidgets, which the refresh
        // loop and the event handler read afterwards.
        if(isLandscape() && isTablet()){ //tablet en horizontal: el mapa ocupa dos columnas de la grid
            prepareLandscapeLayout();
        }else{
            preparePortraitLayout();
        }

        //fuente de iconos y color de texto primario para el boton sos
        if(sosButton != null) {
            // The SOS button is styled only when the current layout contains it.
            applyAppIconFontToTextView(sosButton);
            sosButton.setTextColor(appConfig().getPrimaryTextColor());
        }

        //ocultar botones del panel SOS que no vayan a ser usados
        if(!contract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_REPORT_BREAKDOWN)
                || contract.breakdownPhone == null || contract.breakdownPhone.length() == 0)
            btDeclareBreakdown.setVisibility(View.GONE);
        // Each SOS button stays visible only when the contract grants its privilege and has a
        // non-empty phone number for it; a null or empty number hides the button even when the
        // privilege is present.
        if(!contract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_DECLARE_EMERGENCY)
                || contract.emergencyPhone == null || contract.emergencyPhone.length() == 0)
            btEmergencyCall.setVisibility(View.GONE);
        if(!contract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_CONTACT_SOC)
                || contract.SOCPhone == null || contract.SOCPhone.length() == 0)
            btDeclareTheft.setVisibility(View.GONE);
        // The customer service button depends only on its number, with no privilege check.
        if(contract.customerServicePhone == null || contract.customerServicePhone.length() == 0)
            btCustomerCall.setVisibility(View.GONE);
    }

    /**
     * With custom icons enabled, the model name is mapped to a drawable name and looked up at
     * runtime; getIdentifier returns 0 when no such drawable exists, so only a positive id shows
     * the image and every other case falls back to the icon-font glyph.
     */
    private void showCarIcon(Contract contract) {
        if(appConfig().useCustomCarIcons) {
            String imageFile = Utils.getCarFileName(contract.asset.model);
            //buscar la imagen del coche
            int resID = getResources().getIdentifier(imageFile, "drawable", getActivity().getPackageName());
            if (resID > 0) {
                // Hides the glyph views so only the image layout remains.
                ivCarIcon.setVisibility(View.GONE);
                ivCarIconLayout.setVisibility(View.GONE);
                ivCarIconImage.setImageResource(resID);
            }else {
                showDefaultIcon();
            }
        }
        else{
            showDefaultIcon();
        }
    }

    /**
     * Hides the image variant and shows a glyph from the app icon font, tinted with the primary
     * color.
     */
    private void showDefaultIcon() {
        ivCarIconImageLayout.setVisibility(View.GONE);
        ivCarIconImage.setVisibility(View.GONE);

        applyAppIconFontToTextView(ivCarIcon);
        ivCarIcon.setText("d");
        ivCarIcon.setTextColor(appConfig().getPrimaryColor());
    }

    /**
     * Refreshes the address only if the map has already loaded, since onMapReady covers the other
     * case, and restarts widget polling.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Contract contract = getCurrentContract();
        if(mapready && contract != null) updateGpsAddress(contract.gpsPositionInfo);
        toogleWidgetsRefresh(true);
    }

    /**
     * Stops widget polling while the fragment is out of the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        toogleWidgetsRefresh(false);
    }

    //Para el refresco de los widgets
    private static final int WIDGET_REFRESH_UPDATE = 30*1000; //refrescar cada 30 segundos
    /**
     * Holds the fragment weakly so a callback still queued on the static handler does not keep a
     * discarded fragment alive; each run refreshes the widgets and posts itself again 30 seconds
     * later, forming a loop that only removeCallbacks breaks.
     */
    private static class WidgetRunnable implements Runnable{
        private final WeakReference<DashboardFragment> mFragment;
        public WidgetRunnable(DashboardFragment fragment){
            mFragment=new WeakReference<DashboardFragment>(fragment);
        }

        @Override
        public void run() {
            // Once the fragment has been collected the runnable stops rescheduling itself.
            if(mFragment.get()!=null)
            {
                mFragment.get().updateWidgets();
                mFragment.get().postWidgetUpdateHandler();
            }
        }
    }
    /**
     * Static, so one handler serves all instances, bound to the Looper of the thread that first
     * initialises this class; each instance queues its own runnable, so removeCallbacks cancels
     * only that instance's loop.
     */
    private static Handler mHandlerWidgetUpdate = new Handler();
    private final WidgetRunnable mRunnableWidgetUpdate = new WidgetRunnable(this);
    /**
     * Keyed by module name; activeModules holds every module that passed the filters, even without
     * a widget, while activeWidgets holds only modules that have one.
     */
    private HashMap<String,CobraUIModule> activeModules=new HashMap<String,CobraUIModule>();  //moodulos que se est√°n mostrando en el dashboard
    private HashMap<String,UIWidget> activeWidgets=new HashMap<String,UIWidget>(); //widgets que se est√°n mostrando en el dasboard

    //prender el refresco de los widgets (solo se llama dsde onResume y onPause)
    private void toogleWidgetsRefresh(boolean enable){
        // post runs the first refresh immediately; the runnable then schedules every later one.
        Logger.debug(String.format("Called toogleWidgetsRefresh(%b)", enable));
        if(enable)
            mHandlerWidgetUpdate.post(mRunnableWidgetUpdate);
        else
            mHandlerWidgetUpdate.removeCallbacks(mRunnableWidgetUpdate);
    }
    //Para el polling de los widgets
    private void postWidgetUpdateHandler(){ mHandlerWidgetUpdate.postDelayed(mRunnableWidgetUpdate, WIDGET_REFRESH_UPDATE); }
    //Refresha los widgets de forma periodica
    void updateWidgets(){
        // Walks the visible modules and refreshes the matching widget; a module flagged as having
        // a widget but with no stored entry is skipped.
        for(CobraUIModule module:activeModules.values()){
            if(module.hasWidget()){
                UIWidget widget = activeWidgets.get(module.getName());
                if(widget != null) widget.updateWidgetView(getActivity());
            }
        }
    }

    /**
     * Registered only between onStart and onStop, so data events posted while the fragment is
     * stopped never reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    /**
     * The MainThread suffix makes EventBus deliver this on the UI thread, so views can be updated
     * directly. A contract under theft turns every module update into a posted TheftEvent and
     * skips all refreshes; CarFinderModule updates refresh the address; any other module refreshes
     * its own widget if it has one.
     */
    public void onEventMainThread(ModuleDataUpdatedEvent event) {
        Logger.debug("Module updated event received on dashboard for module:"+event.moduleName);

        Contract contract = getCurrentContract();
        if(contract == null) return;
        if(contract.isUnderTheft) EventBus.getDefault().post(new TheftEvent());
        else if("CarFinderModule".equals(event.moduleName)) updateGpsAddress(getCurrentContract().gpsPositionInfo);
        else
        {
            UIWidget widget = activeWidgets.get(event.moduleName);
            if(widget != null) widget.updateWidgetView(getActivity());
        }
    }

    /**
     * Tablet-landscape grid of four equal columns: the map container fills columns 0 and 1 of row
     * 0, and widgets fill the remaining cells left to right, wrapping to the next row after column
     * 3.
     */
    void prepareLandscapeLayout(){
        int availableWidgetsCount=appConfig().getAvailableModules().size();
        String moduleName;
        Point size=new Point();
        int bhdp,ohdp, mdp;

        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int sw=size.x; //ancho total sin contar la rueda
        mdp= Utils.dpToPx(24,getResources()); //margen externo (para el contenedor principal)

        bhdp=Utils.dpToPx(18, getResources()); //border entre widgets = borde del container-contenido
        ohdp=bhdp; //borde para los botones "individuales": el primero y el ultimo
        // Four columns share the width minus three inner gaps and two outer borders; with a 1920
        // px screen and 36 px borders, (1920 - 108 - 72) / 4 = 435 px per column.
        int wdimdp=(sw - (bhdp*3) - (ohdp*2)) / 4;

        Rect areaRect=new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(areaRect); //areaRect.top contiene el "barHeight" del statusBar

        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Height left after three outer margins and 96 dp for toolbar and submenu, split into two
        // rows; e.g. 1200 px with 48 px margins and 192 px for the bars leaves 864, so each row is
        // 432 px.
        int sh=size.y-mdp-mdp-mdp- Utils.dpToPx(96,getResources()); //quitar margenes, beight submenu y toolbar
        int hdimdp = sh/2; //entre dos


        //el primer widget de la izquierda que seria el contenedor grande del Map, escala por 2, ajustar el mapContainer
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(new ViewGroup.LayoutParams((wdimdp*2)+bhdp, hdimdp));
        // The map is two columns plus one border wide, 2 * 435 + 36 = 906 px in the example, so it
        // lines up with the widget tiles.
        params.columnSpec = GridLayout.spec(0, 2);
        params.rowSpec = GridLayout.spec(0, 1);
        params.setMargins(bhdp, mdp, bhdp/2, mdp/2);
        mainViewContainer.setLayoutParams(params);

        //ahora construimos la grid
        //llenar la grid con los otros widgets

        int i=0;
        // l and c track the next free row and column; c starts at 2 because the map takes the
        // first two cells.
        int l=0;
        int c=2;

        // The maps are emptied first so modules from an earlier build do not stay registered.
        activeModules.clear();
        activeWidgets.clear();

        // Starts at index 1, so the first entry of the available-modules list never becomes a
        // widget here.
        for(int z=1; z<availableWidgetsCount; z++)
        {
            try
            {
                moduleName=appConfig().getAvailableModules().get(z);
                //leer el activityClass del modulo

                CobraUIModule module = appLib.getModuleWithName(moduleName);

                //controlar la visiliadda por TIPO DE CONTRATO
                if(module.allowedContractsType()!=null && module.allowedContractsType().length>0)
                {
                    // Contract type filter: the module is kept only if one of its allowed types
                    // equals the type saved in preferences; a null or empty list applies no
                    // restriction.
                    boolean visible=false;
                    for(CobraServerLibrary.CONTRACT_TYPE ct:module.allowedContractsType())
                    {
                        if(ct.equals( Prefs.getAppPrefs().getContractType()))
                        {
                            visible=true;
                            break;
                        }
                    }
                    if(!visible)continue;
                }

                //controlar la visiliadda por TIPO DE DISPOSITIVO
                if(module.allowedDevicesType()!=null && module.allowedDevicesType().length>0)
                {
                    // Device type filter works the same way, against the current contract's device
                    // type.
                    boolean visible=false;
                    for(CobraServerLibrary.DEVICETYPE dt:module.allowedDevicesType())
                    {
                        if(dt.equals(getCurrentContract().getDeviceType()))
                        {
                            visible=true;
                            break;
                        }
                    }
                    if(!visible)continue;
                }

                //controlar la visiliadda por PRIVILEGIOS (todos los privilegios deben estar para que se muestre el modulo)
                if(module.requestedPrivileges()!=null && module.requestedPrivileges().length>0)
                {
                    // Privilege filter requires every requested privilege; a single missing one
                    // hides the module.
                    boolean visible=true;
                    for(CobraServerLibrary.APP_PRIVILEGE p:module.requestedPrivileges())
                    {
                        if(!getCurrentContract().hasPrivilege(p))
                        {
                            visible=false;
                            break;
                        }
                    }
                    if(!visible)continue;
                }

                // Modules are registered as active even if they have no widget or their view later
                // turns out null.
                activeModules.put(module.getName(), module);


                if(!module.hasWidget()) continue;
                UIWidget widget=module.getWidget();
                // The widget is stored before its view is built, so a widget whose getView returns
                // null is still refreshed by the polling loop but never placed in the grid.
                activeWidgets.put(module.getName(), widget);

                String title = widget.getTitle();
                title = title==null ? moduleName : title;

                View v=widget.getView(getActivity(), wdimdp, hdimdp);
                if(v==null)continue;

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.widget_layout, null);

                //poner el t√≠tulo al widget
                TextView tw=(TextView)layout.findViewById(R.id.db_widget_title);
                tw.setText(title);

                //poner la vista del widget en el viewStub
                FrameLayout viewStub=(FrameLayout)layout.findViewById(R.id.db_widget_viewStub);
                viewStub.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The tag carries the module so onClick can open its activity.
                viewStub.setTag(module);
                viewStub.setClickable(true);
                viewStub.setOnClickListener(this);

                // FILL_HORIZONTAL stretches each tile across its column.
                params = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(wdimdp, hdimdp));
                params.setGravity(Gravity.FILL_HORIZONTAL);
                params.columnSpec = GridLayout.spec(c);
                params.rowSpec = GridLayout.spec(l);

                //margenes exergenos, y calcularlos segund la posicioon del widget, segun el numero de columnas
                int top,left,right,bottom;
                //posicion en la grid contando las dos celdas que ocupa el mapa
                int row=(i+2)/4;
                // Recomputes the cell from the number of placed widgets, offset by the two map
                // cells; it matches c and l, e.g. i = 0 gives row 0 column 2 and i = 2 gives row 1
                // column 0.
                int column=(i+2)%4;

                //margenes de acuerdo a la posicion del widget
                if(column==0){ //primera columna?
                    left=ohdp;right=bhdp/2;
                }
                else if(column==3){ //ultima columna?
                    left=bhdp/2;right=ohdp;
                }
                else
                    left=right=bhdp/2;
                if(row==0){ //primera fila?
                    top=mdp;bottom=mdp/2;
                }
                else{
                    top=mdp/2;bottom=mdp/2;
                }
                // Edge cells get the full outer border while inner edges get half a border each,
                // so two neighbouring tiles together leave one full gap; only the first row gets
                // the full top margin.
                params.setMargins(left, top, right, bottom); //l-t -r-b
                gridContainer.addView(layout, params);
                i++;
                c++;
                // Filtered or failed modules never reach these increments, so the next widget
                // takes the same cell and the grid has no holes.
                if(c>=4){c=0;l++;}
            }
            catch (Exception e){
                // An error with one module is logged and the loop goes on with the next.
                Logger.error("Error building dashboard", e);
            }
        }


        //actualizar opacityLayer de acuerdo con el color primario sin alfa
        opacityLayer.setBackgroundColor((appConfig().getPrimaryColor() & 0x00ffffff) + 0x66000000);

    }

    /**
     * Phone and tablet-portrait grid: two columns on phones, three on tablets, with widgets placed
     * row by row from the count i; it also hooks up the scroll listener that drives the collapsing
     * header.
     */
    void preparePortraitLayout()
    {
        int availableWidgetsCount=appConfig().getAvailableModules().size();
        String moduleName;
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int sw = size.x; //ancho total sin contar la rueda
        int sdpi=(int)(sw / getResources().getDisplayMetrics().density);
        int m = Utils.dpToPx(18, getResources()); //margen externo lados
        int mm = Utils.dpToPx(18, getResources()); //margen interno (entre elementos)
        int lr = Utils.dpToPx(12, getResources()); //margen esterno left i rigth

        // Below 360 dp of width all three margins shrink to 70 percent and are then made even so
        // they halve exactly, e.g. 36 px becomes 25 and then 24.
        if(sdpi<360){
            float scale=0.7f;
            m = (int)((float)m*scale);m=m%2==1 ? m-1 : m; //anyadir el centrado para los px inpares
            mm = (int)((float)mm*scale);mm=mm%2==1 ? mm-1 : mm;
            lr = (int)((float)lr*scale);lr=lr%2==1 ? lr-1 : lr;
        }

        int c = isTablet() ? 3 : 2; //columnas
        // Columns share the width minus the gaps between them and the two side margins; 1080 px
        // with a 54 px gap and 36 px sides on two columns gives (1080 - 54 - 72) / 2 = 477 px, and
        // the height is 1.25 times that, 596 px.
        int wdimdp = (sw - (mm*(c-1)) - (lr*2)) / c;

        int hdimdp = (int)(wdimdp * 1.25f); //alto relacionado con el ancho del cuadrado
        int i = 0; //widgets ya colocados en la grid

        activeModules.clear();
        activeWidgets.clear();

        // As in the landscape builder, index 0 of the module list is skipped and each module must
        // pass the contract type, device type and privilege filters before it is shown.
        for(int z=1; z<availableWidgetsCount; z++)
        {
            try {
                moduleName = appConfig().getAvailableModules().get(z);
                //leer el activityClass del modulo

                CobraUIModule module=appLib.getModuleWithName(moduleName);

                //controlar la visiliadda por TIPO DE CONTRATO
                if(module.allowedContractsType()!=null && module.allowedContractsType().length>0)
                {
                    boolean visible=false;
                    for(CobraServerLibrary.CONTRACT_TYPE ct:module.allowedContractsType())
                    {
                        if(ct.equals( Prefs.getAppPrefs().getContractType()))
                        {
                            visible=true;
                            break;
                        }
                    }
                    if(!visible)continue;
                }

                //controlar la visiliadda por TIPO DE DISPOSITIVO
                if(module.allowedDevicesType()!=null && module.allowedDevicesType().length>0)
                {
                    boolean visible=false;
                    for(CobraServerLibrary.DEVICETYPE dt:module.allowedDevicesType())
                    {
                        if(dt.equals(getCurrentContract().getDeviceType()))
                        {
                            visible=true;
                            break;
                        }
                    }
                    if(!visible)continue;
                }

                //controlar la visiliadda por PRIVILEGIOS (todos los privilegios deben estar para que se muestre el modulo)
                if(module.requestedPrivileges()!=null && module.requestedPrivileges().length>0)
                {
                    boolean visible=true;
                    for(CobraServerLibrary.APP_PRIVILEGE p:module.requestedPrivileges())
                    {
                        if(!getCurrentContract().hasPrivilege(p))
                        {
                            visible=false;
                            break;
                        }
                    }
                    if(!visible)continue;
                }

                activeModules.put(module.getName(),module);


                if(!module.hasWidget()) continue;

                // Stored before the view check, so a widget with a null view is still polled
                // though never shown.
                UIWidget widget=module.getWidget();
                activeWidgets.put(module.getName(), widget);

                String title = widget.getTitle();
                title = title==null ? moduleName : title;

                View v = widget.getView(getActivity(), wdimdp, hdimdp);
                if(v == null) continue;

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.widget_layout, null);

                //poner el t√≠tulo al widget
                TextView tw=(TextView)layout.findViewById(R.id.db_widget_title);
                tw.setText(title);

                //poner la vista del widget en el viewStub
                FrameLayout viewStub=(FrameLayout)layout.findViewById(R.id.db_widget_viewStub);
                viewStub.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                viewStub.setTag(module);
                viewStub.setClickable(true);
                viewStub.setOnClickListener(this);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(wdimdp, hdimdp));
                params.setGravity(Gravity.FILL_HORIZONTAL);
                // Column and row come from the placed-widget count; with two columns the fifth
                // widget (i = 4) lands at row 2, column 0.
                params.columnSpec = GridLayout.spec(i % c);
                params.rowSpec = GridLayout.spec(i / c);

                //margenes exergenos, y calcularlos segund la posicioon del widget, segun el numero de columnas
                int l,t,r,b;
                //margenes de acuerdo a la posicion del widget
                if(i%c==0){l = lr;r = mm/2;} // primera columna?
                else if(i%c==c-1){r = lr;l = mm/2;} //ultima columna? (el resto se asume columna intermedia)
                else{l = r = mm/2;}
                // With two columns every cell is either first or last, so the middle-column
                // margins apply only on tablets.
                if(i/c == 0){t = m; b = m/2;} //primera fila?
                else{t = m/2; b = m/2;} //el resto son filas intermedias
                params.setMargins(l, t, r, b); //l-t -r-b
                gridContainer.addView(layout, params);
                // i advances only when a tile is actually added.
                i++;
            }
            catch(Exception e) {
                Logger.error("Error building dashboard", e);
            }
        }

        //actualizar opacityLayer de acuerdo con el color primario sin alfa
        opacityLayer.setBackgroundColor((appConfig().getPrimaryColor() & 0x00ffffff) + 0x66000000);
        // A new listener is added each time this method runs. The first scroll captures header
        // metrics once layout has given the views real sizes, and every scroll then re-animates
        // the header; the landscape builder attaches no listener, so the header stays fixed there.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if(!prepared){
                    prepared=true;
                    prepareAnimations();
                }
                updateViewLayouts();
            }
        });

    }

    //calcular valores especificos para animar la cabecera
    void prepareAnimations(){
        // Reads positions and sizes from laid-out views, which is why it runs lazily on the first
        // scroll; the title's start Y becomes the full slide distance, taking the text to the top
        // when the header is fully collapsed.
        txtCarStartX = txtCarTitle.getX();
        txtCarStartY = txtCarTitle.getY();
        toolbarHeight = carnamebar.getHeight();
        headerHeight = opacityLayer.getHeight();
        opacityLayerParams = (FrameLayout.LayoutParams)opacityLayer.getLayoutParams();
        translationX = txtCarStartX;
        translationY = txtCarStartY;
        interpolatorX = new AccelerateInterpolator();
        interpolatorY = new DecelerateInterpolator();

        Logger.debug("tx:"+translationX+", ty:"+translationY+", tbh:"+toolbarHeight+", olh:"+headerHeight);
        Logger.debug("intX(0):"+interpolatorX.getInterpolation(0)+", intX(1):"+interpolatorX.getInterpolation(1));
    }

    //animar los items de la cabecera on scroll
    void updateViewLayouts()
    {
        // Does nothing unless the fragment is resumed. The scroll offset becomes a collapse
        // fraction clamped to 0..1; e.g. a 600 px header, a 150 px toolbar and 225 px scrolled
        // give 225 / 450 = 0.5.
        if (scrollView != null && opacityLayer != null && isResumed())
        {
            //calcular scrollY
            final float yDistance = scrollView.getScrollY();
            //calcular porcentage
            float percentageCollapsed = Math.min(1, yDistance / (headerHeight - toolbarHeight));
            percentageCollapsed = Math.max(0,percentageCollapsed); //mins-maxs

            // Alpha starts at 0x66 and grows by up to 60 percent of 0xff while the RGB stays the
            // primary color: at 0.5 collapse it adds 76 for 0xB2, and at 1 it adds 153 for 0xFF,
            // fully opaque.
            int color = 0x66000000 + (((int)(0xff * 60f/100f * percentageCollapsed)) << 24) + (appConfig().getPrimaryColor() & 0x00ffffff);
            // The layer shrinks with the scroll but never below the toolbar height; in the example
            // it becomes 600 - 225 = 375 px.
            int height = (int)Math.max(toolbarHeight,(headerHeight - yDistance));

            opacityLayer.setBackgroundColor(color);

            opacityLayerParams.height = height;
            opacityLayer.setLayoutParams(opacityLayerParams);

            // With the default decelerate curve 1 - (1 - p)^2, half collapse already moves the
            // text 75 percent of the way up.
            float animatedY=-translationY*interpolatorY.getInterpolation(percentageCollapsed);
            // With the default accelerate curve p^2, half collapse gives 0.25, so the subtitle
            // alpha is 0.75, the address 1 - 0.875 = 0.125 and the date 0 because of its factor of
            // 15.
            float animatedXperc=interpolatorX.getInterpolation(percentageCollapsed);

            txtCarTitle.setTranslationY(animatedY);
            txtCarSubTitle.setTranslationY(animatedY);
            txtCarSubTitle.setAlpha(Math.max(0, 1f - (animatedXperc*1f)));
            txtCarAddress.setTranslationY(animatedY);
            txtCarAddress.setAlpha(Math.max(0,1f-(animatedXperc*3.5f)));

            if(txtCarPosDate != null) {
                txtCarPosDate.setTranslationY(animatedY);
                txtCarPosDate.setAlpha(Math.max(0, 1f - (animatedXperc * 15f)));
            }
            // Animates whichever icon showCarIcon left visible, fading it and shrinking it to half
            // size at full collapse.
            if(appConfig().useCustomCarIcons && ivCarIconImage.getVisibility()==View.VISIBLE){
                ivCarIconImageLayout.setAlpha(Math.max(0, 1f-(animatedXperc*3.5f)));
                ivCarIconImageLayout.setScaleX(1f-(percentageCollapsed*0.5f)); //50% smaller
                ivCarIconImageLayout.setScaleY(1f-(percentageCollapsed*0.5f));
            }else {
                ivCarIconLayout.setAlpha(Math.max(0, 1f-(animatedXperc*3.5f)));
                ivCarIconLayout.setScaleX(1f-(percentageCollapsed*0.5f)); //50% smaller
                ivCarIconLayout.setScaleY(1f-(percentageCollapsed*0.5f));
            }

            if(carnameShadow != null)
            {
                // The shadow box is shown only while the header is fully expanded.
                if(percentageCollapsed != 0) carnameShadow.setVisibility(View.GONE);
                else carnameShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the widget tiles register this listener, each tagged with its module, so the tag is
     * cast without a check; a module without an activity class does nothing on tap.
     */
    @Override
    public void onClick(View v)
    {
        CobraUIModule module = (CobraUIModule)v.getTag();
        Class cls = module.getActivityClass();

        if(cls!=null)
        {
            Intent intent = new Intent(getActivity(), cls);
            startActivity(intent);
        }
    }

    /**
     * Disables all gestures so the map acts as a static background, centres it near the car at
     * zoom 13 and fills the address from the server data; geocoding is triggered only when the
     * server sent no address object.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mapready=true;

        //obtener el dominio modelo
        Contract contract=getCurrentContract();
        GPSPositionInfo gpsPos = contract != null ? contract.gpsPositionInfo : null;

        googleMap.getUiSettings().setAllGesturesEnabled(false);
        Logger.debug("GpsPosition:" + gpsPos);
        if(gpsPos != null){

            Logger.debug("lat long:"+gpsPos.latitude+", "+gpsPos.longitude);
            LatLng latLng;
            CameraUpdate cameraUpdate;
            // The camera target is offset from the car position by 0.001 degrees north and 0.001
            // west in landscape, or by 0.002 degrees north in portrait.
            if(isLandscape())
                latLng=new LatLng(gpsPos.latitude+0.001, gpsPos.longitude-0.001);
            else
                latLng=new LatLng(gpsPos.latitude+0.002, gpsPos.longitude);

            cameraUpdate=CameraUpdateFactory.newLatLngZoom(latLng, 13f);
            googleMap.animateCamera(cameraUpdate);

            String addr=getString(R.string.db_address_not_available);
            GPSAddress address=gpsPos.address;
            // Without a street the localized "not available" text stays; otherwise street, number
            // and city are joined into one line.
            if(address != null && address.street != null) {
                addr = address.street + " " + address.number + ", " + address.city;
            }

            // Layouts without a separate date view get the formatted date on a second line of the
            // address text.
            if (txtCarPosDate == null) {
                if (gpsPos.gpsDate != null) {
                    addr = addr + '\n' + Utils.formatDateTime(gpsPos.gpsDate, false);
                }
                txtCarAddress.setText(addr);
            } else {
                if (txtCarAddress != null && addr != null) {
                    txtCarAddress.setText(addr);
                }
                if (gpsPos.gpsDate != null) {
                    txtCarPosDate.setText(Utils.formatDateTime(gpsPos.gpsDate, false));
                }
            }

            if(address == null) updateGpsAddress(gpsPos);
        }
    }

    /**
     * Turns a position into text off the main thread: it first looks for a cached file, otherwise
     * asks the Android Geocoder for one result and caches the joined address lines, then posts the
     * text to the header views. Nothing happens unless the map is ready and the fragment is
     * resumed and attached.
     */
    public void updateGpsAddress(final GPSPositionInfo gpsPos) {
        if(gpsPos != null && mapready && isResumed() && getActivity() != null)
        {
            String uid="";
            // The cache file name is "addr" followed by the hash code of the coordinates as text,
            // so the same position reuses the same file in the app cache directory.
            int phash=(uid+gpsPos.latitude+gpsPos.longitude).hashCode();
            uid+=phash;
            final String fname = "addr"+uid;
            // Captured once so the background thread can reach the cache directory and post back
            // to the UI without calling getActivity later.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
            String strAddress = "";
            String resolvedAddress = null;

            File file = new File(activity.getCacheDir(),fname);
            // A failed read is only logged and leaves the address unresolved, which sends the code
            // on to geocoding.
            if(file.exists()){
                try {
                    resolvedAddress=new String(Utils.readFile(file),"UTF8");
                    Logger.debug("Car position restored from cache");
                }
                catch(Exception e){
                    Logger.error("Error Restore Car Position from cache", e);
                }
            }
            if(resolvedAddress == null) {
                Geocoder coder = new Geocoder(activity, Locale.getDefault());
                try {
                    List<Address> addresses = coder.getFromLocation(gpsPos.latitude, gpsPos.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Each non-empty address line is added with a leading ", " and the first
                        // two characters are cut afterwards; e.g. lines "Main St 5" and
                        // "Springfield" give "Main St 5, Springfield".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            String addrLine = address.getAddressLine(i);
                            if (addrLine != null && addrLine.length() > 0)
                                strAddress += (", " + addrLine);
                        }

                        if (strAddress.length() > 0) {
                            Logger.debug("resolved position for car  ->" + strAddress);
                            resolvedAddress = strAddress.substring(2);
                            // Only non-empty results are written, so a lookup that found nothing
                            // is tried again next time.
                            Utils.writeFile(file, resolvedAddress.getBytes("UTF8")); //cachear la posicion
                            Logger.debug("Car position cached");
                        }
                    }
                } catch (Throwable t) {
                    // Any error from geocoding or caching is logged and the header keeps its
                    // earlier text.
                    Logger.error("Error resolving car position", new Exception(t));
                }
            }

            final String carAddress = resolvedAddress;
            // The resumed state is checked here and again on the UI thread, since the fragment can
            // pause while the lookup runs or while the update waits in the queue.
            if(isResumed() && getActivity() != null && carAddress != null && carAddress.length() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isResumed()) {
                                String addr = carAddress;
                                if (txtCarPosDate == null) {
                                    if (gpsPos.gpsDate != null) addr = addr + '\n' + Utils.formatDateTime(gpsPos.gpsDate, false);
                                    txtCarAddress.setText(addr);
                                } else {
                                    txtCarAddress.setText(addr);
                                    if (gpsPos.gpsDate != null) txtCarPosDate.setText(Utils.formatDateTime(gpsPos.gpsDate, false));
                                }
                            }
                        }
                    });
            }
                }
            }).start();
        }
    }

    //Panel SOS
    public void sosButtonClicked()
    {
        // INVISIBLE means closed, and any other visibility takes the closing branch. Opening shows
        // the mask, panel and dim layer, slides the panel up from one parent height below over 500
        // ms and fades the dim layer to half opacity.
        if(sosPanel.getVisibility() == View.INVISIBLE)
        {
            sosPanelMask.setVisibility(View.VISIBLE);
            sosPanel.setVisibility(View.VISIBLE);
            sosPanelOpacityLayer.setVisibility(View.VISIBLE);

            int dHeight = sosPanel.getHeight();
            // Panel bottom minus its height is its top edge, so the button moves until its centre
            // sits on that edge; e.g. panel bottom 1800, height 600, button top 1500 and height
            // 200 give 1200 - 1500 - 100 = -400, a move of 400 px up.
            int offset = sosPanel.getBottom() - dHeight - sosButton.getTop() - sosButton.getHeight()/2;
            TranslateAnimation transanim = new TranslateAnimation(Animation.ABSOLUTE,0f, Animation.ABSOLUTE,0f, Animation.RELATIVE_TO_PARENT,1f, Animation.RELATIVE_TO_PARENT,0f);
            transanim.setDuration(500);
            sosPanel.startAnimation(transanim);
            ObjectAnimator animation = ObjectAnimator.ofFloat(sosButton, "translationY", 0f, offset);
            animation.setDuration(500);
            animation.start();

            //animacion opacidad
            animation = ObjectAnimator.ofFloat(sosPanelOpacityLayer, "alpha", 0f, 0.5f);
            animation.setDuration(500);
            animation.start();
        }
        else
        {
            // Closing runs the same animations in reverse, starting the button from wherever it
            // currently is.
            TranslateAnimation transanim = new TranslateAnimation(Animation.ABSOLUTE,0f, Animation.ABSOLUTE,0f, Animation.RELATIVE_TO_PARENT,0f, Animation.RELATIVE_TO_PARENT,1f);
            transanim.setDuration(500);
            transanim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The views are hidden only when the slide ends, so the panel stays visible
                    // while it moves out.
                    sosPanel.setVisibility(View.INVISIBLE);
                    sosPanelMask.setVisibility(View.INVISIBLE);
                    sosPanelOpacityLayer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }


            });

            sosPanel.startAnimation(transanim);

            float offset = sosButton.getTranslationY();
            ObjectAnimator animation = ObjectAnimator.ofFloat(sosButton, "translationY", offset, 0f);
            animation.setDuration(500);
            animation.start();

            //animacion opacidad
            animation = ObjectAnimator.ofFloat(sosPanelOpacityLayer, "alpha", 0.5f, 0f);
            animation.setDuration(500);
            animation.start();
        }
    }

    /**
     * Receives the yes/no result of the confirmation dialogs; anything other than RESULT_OK
     * cancels, and a confirmed theft or emergency then dials the SOC or emergency number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode != Activity.RESULT_OK) return; //cancel the call
        if(requestCode == REQUEST_CALL_THEFT || requestCode == REQUEST_CALL_EMERGENCY){
            callPhoneOrRequestPermission(requestCode == REQUEST_CALL_EMERGENCY
                    ? getCurrentContract().emergencyPhone : getCurrentContract().SOCPhone, requestCode);
            return;
        }
        // Other request codes go to the base class unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tapping the mask while the panel is open closes it through the same toggle.
     */
    public void clickedSosPanelMask(){
        sosButtonClicked();
    }

    /**
     * Theft and emergency calls first show a confirmation dialog aimed at this fragment with the
     * matching request code; the call itself starts from onActivityResult.
     */
    public void callDeclareTheft(){
        CobraDialogFragment.build(this, REQUEST_CALL_THEFT, getString(R.string.info), getString(R.string.confirm_declare_theft), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.no), null).show(getFragmentManager(), "confirm_call");
    }

    /**
     * Breakdown and customer service calls dial directly, with no confirmation.
     */
    public void callDeclareBreakdown(){
        callPhoneOrRequestPermission(getCurrentContract().breakdownPhone, REQUEST_CALL_BREAKDOWN);
    }

    public void callCustomerNumber(){
        callPhoneOrRequestPermission(getCurrentContract().customerServicePhone, REQUEST_CALL_CUSTOMER);
    }

    public void callEmergencyNumber(){
        CobraDialogFragment.build(this, REQUEST_CALL_EMERGENCY, getString(R.string.info), getString(R.string.confirm_declare_emergency), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.no), null).show(getFragmentManager(), "confirm_call");
    }

    /**
     * Does nothing when the car finder is disabled in the config; a missing module or any other
     * error is swallowed without logging.
     */
    public void clickedCarfinder(){
        if(appConfig().disableCarFinder) return;

        try{
            //leer el activityClass del modulo
            CobraUIModule module=appLib.getModuleWithName("CarFinderModule");
            Class cls = module.getActivityClass();

            if(cls != null)
            {
                Intent intent = new Intent(getActivity(), cls);
                startActivity(intent);
            }
        }
        catch(Exception e){}
    }

    /**
     * Dials at once when CALL_PHONE is granted, otherwise requests it with the same request code
     * so onRequestPermissionsResult can retry the call.
     */
    private void callPhoneOrRequestPermission(String phoneNumber, int requestCode){
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            callNumber(phoneNumber);
        else
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, requestCode);
    }

    /**
     * ACTION_CALL starts the call without showing the dialer, which is why CALL_PHONE must be
     * granted first.
     */
    private void callNumber(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, and a denial of the single
        // requested permission both end here without calling.
        if(grantResults.length==0) return;
        if(grantResults[0] == PackageManager.PERMISSION_DENIED) return;
        //Permission granted
        //call method
        switch (requestCode){
            case REQUEST_CALL_CUSTOMER:
                callCustomerNumber();
                break;
            case REQUEST_CALL_BREAKDOWN:
                callDeclareBreakdown();
                break;
            // Theft and emergency were confirmed before the permission was requested, so they dial
            // directly instead of reopening the dialog.
            case REQUEST_CALL_THEFT:
                callPhoneOrRequestPermission(getCurrentContract().SOCPhone, REQUEST_CALL_THEFT);
                break;
            case REQUEST_CALL_EMERGENCY:
                callPhoneOrRequestPermission(getCurrentContract().emergencyPhone, REQUEST_CALL_EMERGENCY);
                break;
        }
    }
}
