/*
 * Provides an in-game palette for choosing which block type the player places: a base name and a
 * shape picked in two selectors, plus a rotation index that steps through every block type sharing
 * that base and shape. Each change runs resetServerSelection, which maps the current base, shape
 * and rotation to a block type id and sends it to the server as a "selectType" command, then
 * resetIndicator, which rebuilds a tiny preview block that follows the camera. The state starts
 * disabled, and the UI state machine in GameSessionState enables it, which shows the palette as a
 * modal popup. The C key picks the type and rotation of the block under the cursor.
 */
package zenratia.client.view;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.BlockIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Simple state that allows us to choose block type and rotation when
 *  editing.
 *
 */
public class BlockTypeSelectionState extends BaseAppState
{
    static Logger log = LoggerFactory.getLogger(BlockTypeSelectionState.class);
 
    /**
     * Mapped to the C key in initialize and delegated by method name to selectUnderCursor, so
     * renaming that method breaks the binding.
     */
    public static final FunctionId F_CHOOSE = new FunctionId(MainGameFunctions.GROUP_IN_GAME, "Choose Type");
    
    private GameSession session;
    
    // The base GUI for selecting a block type
    private Container window;
       
    /**
     * Tree keys and tree values keep both the base list and each base's shape list sorted
     * alphabetically; it is filled once in initialize from every non-null entry in BlockTypeIndex.
     */
    private SetMultimap<String, String> baseShapes = MultimapBuilder.treeKeys().treeSetValues().build();
    private VersionedList<String> baseNames = new VersionedList<>();
    /**
     * Backs the shape selector and is rebuilt by resetShapes whenever the selected base changes.
     */
    private VersionedList<String> shapeNames = new VersionedList<>();
    private Selector<String> base;
    /**
     * Polled in update(): a true result from update() means the selected base changed since the
     * last poll.
     */
    private VersionedReference<String> baseRef;
    private Selector<String> shape;
    private VersionedReference<String> shapeRef;
    
    /**
     * Block type ids whose name has the currently selected base and shape, in index order; the
     * position in this list is the rotation index.
     */
    private List<Integer> rotations = new ArrayList<>();
    /**
     * The base and shape that rotations was built for; null forces the next resetRotations to
     * rebuild.
     */
    private BlockName lastName = null;    
    
    /**
     * -1 means nothing has been chosen yet, and initialize then defaults it to the dirt cube.
     */
    private int selectedType = -1;
    /**
     * An index into rotations, not a block type id.
     */
    private int rotation = 0;
    
    private CellArray indicatorCells = new CellArray(1, 1, 1);
    private CellArray indicatorLights = new CellArray(1, 1, 1);

    private Node indicatorHolder;
    private Node indicator;
  
    /**
     * Keeping it disabled means the popup only appears when the state machine enters the
     * select-type state.
     */
    public BlockTypeSelectionState()
    {
        // For now, we'll handle enabling the Lemur window
        // ourself
        setEnabled(false);
    }

    /**
     * Wraps the index around the rotations list. With 4 entries, rotation 0 and delta -1 gives -1
     * + 4 = 3, and 3 % 4 = 3. Stepping +1 from 3 gives 4 % 4 = 0. An empty list pins it at 0.
     */
    public void adjustRotation( int delta )
    {
        log.info("adjustRotation(" + delta + ")");
        rotation += delta;
        if( rotation < 0 ) {
            if( !rotations.isEmpty() ) {
                rotation += rotations.size();
            } else {
                rotation = 0;
            }       
        }
        if( !rotations.isEmpty() ) {
            rotation = rotation % rotations.size();
        }
        // Rebuilds rotations if base or shape changed and applies the modulo again, so an index
        // from a longer list still lands inside the current one.
        resetServerSelection();
        resetIndicator();
    }

    public void select()
    {
        resetServerSelection();
        resetIndicator();
        // Leaving the select-type state disables this state, which removes the window.
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    /**
     *  Selects the type and rotation of the block under the cursor.
     */   
    public void selectUnderCursor()
    {
        log.info("selectUnderCursor()");
        
        // Only the first intersection is used. If nothing is hit, the selection stays as it was.
        Iterator<BlockIterator.Intersection> it = getState(AvatarState.class).pick(10);
        if( it.hasNext() ) {            
            BlockIterator.Intersection hit = it.next();
            log.info("hit:" + hit);
            int type = hit.getType();
        
            // Set before resetSelected so the selectors move to the hit block's base and shape,
            // which resetRotations then reads.
            selectedType = type;
            resetSelected();
            
            // Find the same rotation
            resetRotations();
            // Falls back to index 0 if the hit type is not among the rotations.
            rotation = 0;
            for( int i = 0; i < rotations.size(); i++ ) {
                if( type == rotations.get(i) ) {
                    rotation = i;
                    break;
                }  
            }
        
            // And make sure it syncs up with the server
            resetServerSelection();
            resetIndicator();
        }    
    }
    
    /**
     * Scans the whole type index and skips null slots, collecting each index i as a type id. For
     * example, if ids 5, 6, 7 and 8 are all named with base "dirt" and some shape "s", choosing
     * dirt/s gives [5, 6, 7, 8]. The scan is skipped when base and shape match lastName.
     */
    protected void resetRotations()
    {
        BlockType[] types = BlockTypeIndex.getTypes();
 
        String baseName = base.getSelectedItem();
        String shapeName = shape.getSelectedItem();
 
        if( lastName == null 
            || !Objects.equals(lastName.getBase(), baseName)
            || !Objects.equals(lastName.getShape(), shapeName) ) {
            rotations.clear();
            for( int i = 0; i < types.length; i++ ) {
                BlockType type = types[i];
                if( type == null ) continue;
                BlockName name = type.getName();
                if( Objects.equals(name.getBase(), baseName) 
                    && Objects.equals(name.getShape(), shapeName) ) {                  
                    rotations.add(i);
                }
            }
            lastName = new BlockName(baseName, shapeName);
        }
    }
    
    protected void resetServerSelection()
    {
        resetRotations(); 
        if( rotations.isEmpty() ) {
            // With no matching types, type 0 is sent.
            selectedType = 0;
        } else {
            selectedType = rotations.get(rotation % rotations.size());
        }
        // Sent on every call, even when the type did not change.
        session.executeCommand("selectType", null, selectedType);
    }

    public void cancel()
    {        
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }
 
    /**
     * Order matters here: the selectors and baseShapes must exist before resetSelected, the
     * indicator node before resetIndicator, and session before resetServerSelection.
     */
    @Override
    protected void initialize( Application app )
    {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.map(F_CHOOSE, KeyInput.KEY_C);
        inputMapper.addDelegate(F_CHOOSE, this, "selectUnderCursor");

        session = getState(GameSessionState.class, true).getGameSession();
        
        // Keeps any type chosen before initialization.
        if( selectedType == -1 ) {
            selectedType = BlockTypeIndex.findType(new BlockName("dirt", "cube"));
        }
        
        indicator = new Node();
          
        window = new Container();
        window.addChild(new Label("Temporary Block Palette", new ElementId("window.title")));
        Container selectors = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        selectors.addChild(new Label("Base:"));
        base = selectors.addChild(new Selector(baseNames));
        baseRef = base.createSelectedItemReference();
        selectors.addChild(new Label("Shape:"));
        shape = selectors.addChild(new Selector(shapeNames));
        shapeRef = shape.createSelectedItemReference();
        
        // An empty label used as a spacer cell in the grid ahead of the two buttons.
        selectors.addChild(new Label(""));
        selectors.addChild(new ActionButton(new CallMethodAction(this, "select")));
        selectors.addChild(new ActionButton(new CallMethodAction(this, "cancel")));
                
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type == null ) continue;
            BlockName name = type.getName();
            baseShapes.put(name.getBase(), name.getShape());
        }
        // Keys come out sorted because baseShapes uses tree keys.
        baseNames.addAll(baseShapes.keySet()); 
        resetSelected();
                        
        resetIndicator();
        
        // This will trigger block selection to get initialized server-side
        resetServerSelection(); 
                        
        GuiState guiState = getState(GuiState.class, true);
        Node guiNode = guiState.getGuiRoot();
        
        // Each logical update moves the holder 0.5 units along the view direction and 0.265 units
        // down the camera's up vector, so the preview stays just below the centre of the view.
        indicatorHolder = new Node("indicatorHolder") {
                @Override
                public void updateLogicalState( float tpf ) {
                    super.updateLogicalState(tpf);
                    Vector3f loc = app.getCamera().getLocation();
                    Vector3f dir = app.getCamera().getDirection();
                    Vector3f up = app.getCamera().getUp();
                    setLocalTranslation(loc.add(dir.mult(0.5f)).subtractLocal(up.mult(0.265f)));
                }
             };
            
            indicatorHolder.setLocalTranslation(app.getCamera().getWidth() * 0.5f, 25, 0);
            ((SimpleApplication)getApplication()).getRootNode().attachChild(indicatorHolder);            
            indicatorHolder.attachChild(indicator);
            // The generated block is one unit across, so this shrinks the preview to a small
            // in-view icon.
            indicatorHolder.setLocalScale(0.025f);
 
    }
    
    protected void resetSelected()
    {
        // Returns silently for an id with no registered type, and the selectors keep their current
        // items.
        BlockType selected = BlockTypeIndex.get(selectedType);
            if( selected == null )
                return;
            BlockName name = selected.getName();
            base.setSelectedItem(name.getBase());
            // Consumes the base change here so update() does not call resetShapes a second time.
            baseRef.update();
            // The shape list must hold the new base's shapes before the shape can be selected from
            // it.
            resetShapes(name.getBase());
            shape.setSelectedItem(name.getShape());
    }

    @Override   
    protected void cleanup( Application app )
    {    
        indicator.removeFromParent();
        indicatorHolder.removeFromParent();
 
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Removes the same delegate by the same method name used in initialize.
        inputMapper.removeDelegate(F_CHOOSE, this, "selectUnderCursor");
    }
 
    @Override   
    protected void onEnable()
    {    
        // Deferred through the application queue instead of running inside onEnable.
        getApplication().enqueue(()->{
            // Position the window near the lower left corner of the screen
            Vector3f pref = window.getPreferredSize();
            // Lemur containers hang down from their translation, so a y of the preferred height
            // plus 10 puts the window's bottom edge 10 pixels above the screen bottom.
            window.setLocalTranslation(10, pref.y + 10, 0);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.01f));
        });           
    }    
    
    @Override   
    protected void onDisable()
    {
        window.removeFromParent();
    }
    
    @Override
    public void update( float tpf ) 
    {
        // Note: because baseNames is a versioned list then any
        // update that happens we don't want to trigger a reset
        // and so we watch the selected item too.
        if( baseRef.update() ) {
            resetShapes(baseRef.get());
        }   
    }
    
    /**
     * Clears first, so an unknown base leaves the shape selector empty.
     */
    protected void resetShapes( String baseName )
    {
        shapeNames.clear();
        Set<String> set = baseShapes.get(baseName);
        if( set == null || set.isEmpty() ) {
            return;
        }
        for( String s : set ) {
            shapeNames.add(s);
        }    
    }
 
    protected void resetIndicator()
    {
        // Math.max clamps the initial -1 to type 0.
        int val = MaskUtils.setSideMask(Math.max(0, selectedType), 63);
        indicatorCells.setCell(0, 0, 0, val);
        indicatorLights.setCell(0, 0, 0, LightUtils.DIRECT_SUN);
        GeometryFactory geomFactory = getState(GameSessionState.class, true).getGeometryFactory(); 
        Node blocks = geomFactory.generateBlocks(indicator, indicatorCells, indicatorLights, false);
        // Offsets the unit cell by half its size so the block is centred on the holder's origin.
        blocks.setLocalTranslation(-0.5f, -0.5f, -0.5f);
    }
}
