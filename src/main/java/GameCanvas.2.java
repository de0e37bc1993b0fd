/*
 * Keeps the game's moving objects and tests hits against enemies. Objects are nodes in a fixed
 * 60-slot int array, linked both ways from head playerItem to tail sword, with mapBottom as the
 * count. addNode and initNodeGrid append nodes, and removeNode unlinks them while saving the
 * neighbours, so the render loops can keep walking when updateEntity frees the node it is on.
 * spawnDueEntries turns four-int records in paletteIndex into nodes as scrollX advances, using a
 * trigger rule that depends on the stage. Enemies live in a separate 15-by-9 short array, which
 * item_test and item_test_2 check against rectangles, clearing hit enemies and leaving effect
 * nodes.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.PlayerListener;

class GameCanvas extends FullCanvas implements Runnable,PlayerListener {

    int halfCharWidth = font.stringWidth("\u6211\u4eec") >> 1;//两个汉字宽度的一半
    int frameTick;
    boolean busy = false;
    int bonusCount3;
    int animFrame2;
    boolean active;
    int stage;
    int cursor;
    int flashTimer = 0;
    //正弦表，16个方向，放大256倍
    short[] sineTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
    int selection;
    int cellWidth = 7;
    int cellHeight = 14;
    byte[] mapData;
    byte[] levelData;
    /**
     * Indexed by stage: clearEnemiesOverTiles only acts while scrollX is below the entry for stage
     * 5 or 6.
     */
    int[] bonusTable={3088, 21,0,33,4528,3056,3568,2576};
    int scrollX;
    byte[] tileMap;
    int spawnIndex;
    int[] paletteIndex;
    /**
     * Slot layout as read here: 0 is the active flag (1 means active), 1 is x, 2 is y, 3 is the
     * kind (its ones digit picks the behaviour, and 10 or more shrinks the pseudo-3D hit size), 4
     * is the depth (its hundreds digit is used by kind 4), 6 is the ray slope for item_test_2, and
     * 7 is a phase where 1 to 4 makes a kind-2 enemy count as hit without being cleared.
     */
    short[] enemyState = new short[135];//最多15个敌人，每个敌人占9个状态
    int enemyCount2;

    //最多60个节点，每个节点占12个int：0 类型 1 X 2 Y 3-5 参数 6 前驱 7 后继
    int[] entities = new int[720];
    /**
     * Links of the node most recently passed to removeNode. The render loops use lastFreedNext to
     * step on when updateEntity has just freed the current node, whose own next slot is then -1.
     */
    int lastFreedPrev = 0;
    int lastFreedNext = 0;
    /**
     * Number of linked nodes; 0 tells addNode and initNodeGrid that the next node starts a new
     * list.
     */
    int mapBottom;
    /**
     * Head of the node list, where every traversal begins; removeNode moves it to the successor.
     */
    int playerItem;
    /**
     * Tail of the node list; new nodes are linked after it.
     */
    int sword;
    int focusIndex;
    int keyPressed = 0;

    /**
     * 第5、6关中，位于值为2的地块上的敌人被清除并留下特效
     */
    public void clearEnemiesOverTiles() {
        // The tile index is x/16*15 + y/16, so tileMap holds 15 cells per 16-pixel column: an
        // enemy at (40,100) reads cell 2*15+6 = 36. The stage and scroll tests come first, so on
        // other stages no tile is read.
        for (int i = 0; i < 15; i++) {
            if (enemyState[i*9] == 1 && (stage==5 || stage==6) && scrollX < bonusTable[stage]
                    && tileMap[enemyState[i*9+1]/16*15 + enemyState[i*9+2]/16] == 2) {
                // A type-4 node marks the spot, and freeing the slot together with the decrement
                // keeps enemyCount2 equal to the number of active slots.
                addNode(4, enemyState[i*9+1], enemyState[i*9+2], 0, 0, 0);
                enemyState[i*9] = 0;
                enemyCount2--;
            }
        }
    }

    /**
     * 按当前关卡和卷轴位置，把到期的条目全部加入节点链表
     */
    public void spawnDueEntries() {
        // Each record is four ints at spawnIndex<<2 to +3 (record 3 reads 12 to 15). Field 2 is
        // the node type, and fields 0 and 1 are x and y. Every loop stops at the first record not
        // yet due, so records must be ordered by the stage's trigger field.
        if (stage==2){
            // Stage 2 spawns while field 1 is at least scrollX.
            while(spawnIndex < paletteIndex.length/4 && paletteIndex[spawnIndex<<2|1] >= scrollX){
                // Type 0x14 packs x and field 3 into parameter 3, e.g. x 40 and field 3 of 7 give
                // 40007.
                if (paletteIndex[spawnIndex<<2|2]==0x14) {
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2]*1000+paletteIndex[spawnIndex<<2|3], 0, 0);
                } else {
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2|3], 0, 0);
                }
                spawnIndex++;
            }
        }else if (stage==1 ||stage==3){
            // Stages 1 and 3 need field 3 to equal scrollX exactly, so a record spawns only on the
            // tick when scrollX takes that value.
            while(spawnIndex < paletteIndex.length/4 && paletteIndex[spawnIndex<<2|3] == scrollX){
                // In stage 3 at scrollX 4, the node is placed at y 104 and field 1 minus 30 goes
                // into parameter 4 instead.
                if (stage==3 && scrollX==4) addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], 104, 0, paletteIndex[spawnIndex<<2|1]-30, 0);
                else addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], 0, 0, 0);
                // bonusCount3 counts stage-3 spawns of types 52 and 62.
                if(stage==3 && (paletteIndex[spawnIndex<<2|2]==52||paletteIndex[spawnIndex<<2|2]==62)){
                    bonusCount3++;
                }
                spawnIndex++;
            }
        }else{
            // Other stages spawn once the record's x comes within 260 of scrollX.
            while(spawnIndex < paletteIndex.length/4 && paletteIndex[spawnIndex<<2] <= scrollX+260){
                if (paletteIndex[spawnIndex<<2|2]==9) {//四节相连，每节记住前一节的节点号
                    // The four segments sit 32 apart, from x+96 down to x, with parameter 3 of 2,
                    // 1, 1 and 0; the first gets -1 as its link. If addNode finds no slot it
                    // returns -1, and the next segment stores that value.
                    int fire1=addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2]+96, paletteIndex[spawnIndex<<2|1],2, 0, -1);
                    int fire2=addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2]+64, paletteIndex[spawnIndex<<2|1],1,0, fire1);
                    int fire3=addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2]+32, paletteIndex[spawnIndex<<2|1],1, 0, fire2);
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1],0, 0, fire3);
                }else if (paletteIndex[spawnIndex<<2|2]==38) {
                    // Packs x*1000+field 3 into parameter 3 and y*1000 into parameter 4.
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2]*1000+paletteIndex[spawnIndex<<2|3], paletteIndex[spawnIndex<<2|1]*1000, 0);
                } else if (paletteIndex[spawnIndex<<2|2]==45) {
                    // Shifted 16 right; parameter 4 is 1 minus field3/10, so field 3 of 25 gives
                    // -1.
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2]+16, paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2|3], 1-paletteIndex[spawnIndex<<2|3]/10, 0);
                } else if (paletteIndex[spawnIndex<<2|2]==44) {
                    // Packs x with a factor of 100000 instead of 1000.
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2]*100000+paletteIndex[spawnIndex<<2|3], 0, 0);
                } else if (paletteIndex[spawnIndex<<2|2]==31) {
                    // Type 31 also starts with parameter 5 set to 8.
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2|3], 0, 8);
                }else if (paletteIndex[spawnIndex<<2|2]==36) {
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2|3], 0, 0);
                }else {
                    addNode(paletteIndex[spawnIndex<<2|2], paletteIndex[spawnIndex<<2], paletteIndex[spawnIndex<<2|1], paletteIndex[spawnIndex<<2|3], 0, 0);
                }
                spawnIndex++;
            }
        }
    }

    /**
     * 在一段连续的空闲节点中放入两排各5个节点，并接到链表尾部
     */
    public void initNodeGrid() {
        try{
            // The counter rises on each free slot and falls by one, not to zero, on each used
            // slot. When it reaches 10, lastId minus 9 becomes the base of the ten slots written
            // below.
            int countFreeList=0,lastId=0;
            for (int i = 0 ; i < 60; i++) {
                if (entities[12* i +6] == -1) {//6: 前驱，-1 表示空闲
                    lastId=i;
                    countFreeList++;
                }else{
                    if (countFreeList>0) countFreeList--;
                }
                if (countFreeList==10) {
                    lastId=lastId-9;
                    break;
                }
            }
            // Row 0 goes at x 56 with parameter 4 of 6, and row 1 at x 168 with 2. Parameter 3 is
            // 10 to 14 for row 0 and 20 to 24 for row 1.
            for (int fori=0;fori<2;fori++){
                for (int forj=0;forj<5;forj++){
                    int rNodeId=lastId+forj+fori*5;
                    entities[12*rNodeId +0] = 0x18;
                    entities[12*rNodeId +1] = fori==0?56:168;
                    entities[12*rNodeId +2] = 0x5f;
                    entities[12*rNodeId +3] =forj+(fori+1)*10;
                    entities[12*rNodeId +4] = fori==0?6:2;
                    entities[12*rNodeId +5] = -8;
                    selectAnimation(rNodeId);
                    entities[12*rNodeId+9] = 0x00;
                    entities[12*rNodeId+10]=0;
                    entities[12*rNodeId+11]=0;
                    // Linking matches addNode, so the grid nodes join the tail in the order they
                    // are written.
                    if (mapBottom == 0) {//判断是否首次添加节点
                        playerItem=rNodeId;
                        sword=rNodeId;
                        entities[12*rNodeId+6] = -2;
                        entities[12*rNodeId+7] = -2;
                    }else{
                        entities[12*sword+7] = rNodeId; 
                        entities[12*rNodeId+6] = sword;
                        entities[12*rNodeId+7] = -2;
                        sword = rNodeId;
                    }
                    mapBottom++;
                }
            }
            return;
        }catch(Exception ex){
            return;
        }
        
    }

    /**
     * Add node; returns the node index, or -1 when no slot is free
     */
    public int addNode(int animationIdxIn, int xIn, int yIn, int mapRowIn, int mapColumnIn, int mapHeightIn) {
        try{
            // shouldClear ends as the lowest free slot, and countFreeList is 1 only if one was
            // found.
            int shouldClear=0,countFreeList=0;
            //查询空位
            for (int i = 0 ; i < 60; i++) {
                if (entities[12*i +6] == -1) {//6: 前驱，-1 表示空闲
                    shouldClear=i;
                    countFreeList=1;
                    break;
                }
            }
            // With no free slot nothing is written and -1 is returned, so callers must check
            // before using the index.
            if (countFreeList==1) {
                entities[12*shouldClear +0] = animationIdxIn;
                entities[12*shouldClear +1] = xIn;
                entities[12*shouldClear +2] = yIn;
                entities[12*shouldClear +3] = mapRowIn;
                entities[12*shouldClear +4] = mapColumnIn;
                entities[12*shouldClear +5] = mapHeightIn;
                selectAnimation(shouldClear);
                entities[12*shouldClear+9] = 0x00;
                entities[12*shouldClear+10]=0;
                entities[12*shouldClear+11]=0;
                // An empty list makes the new node both head and tail, with -2 meaning no
                // neighbour in both link slots. Otherwise the node is linked after sword and
                // becomes the tail.
                if (mapBottom == 0) {//判断是否首次添加节点
                    playerItem=shouldClear;
                    sword=shouldClear;
                    entities[12*shouldClear+6] = -2;
                    entities[12*shouldClear+7] = -2;
                }else{
                    entities[12*sword+7] = shouldClear; 
                    entities[12*shouldClear+6] = sword;
                    entities[12*shouldClear+7] = -2;
                    sword = shouldClear;
                }
                mapBottom++;
            }
            return countFreeList==1 ? shouldClear:-1;
        }catch(Exception ex){
            return -1;
        }
        
    }


    /**
     * Remove node
     */
    public void removeNode(int currentId) {
        try{
            // A slot already marked free is skipped, so removing a node twice does not decrement
            // mapBottom twice.
            if (entities[12*currentId +6] != -1) {
                // Head and tail move to a neighbour before unlinking. Removing the only node
                // leaves both at -2 and mapBottom at 0, so the next addNode starts a new list.
                if (playerItem == currentId) {
                    playerItem = entities[12*currentId+7];
                }
                if (sword == currentId) {
                    sword = entities[12*currentId+6];
                }
                //把前驱和后继接起来
                if (entities[12*currentId +6] >= 0) {
                    entities[12*entities[12*currentId +6]+7] = entities[12*currentId +7];
                }
                if (entities[12*currentId +7] >= 0) {
                    entities[12*entities[12*currentId +7]+6] = entities[12*currentId +6];
                }
                // Saved before the links are cleared, so a traversal standing on this node can
                // still reach its successor through lastFreedNext.
                lastFreedPrev = entities[12*currentId +6];
                lastFreedNext = entities[12*currentId +7];
                entities[12*currentId +6] = -1;
                entities[12*currentId +7] = -1;
                mapBottom--;
            }
            return;
        }catch(Exception ex){
            return;
        }
        
    }

    /**
     * Draw and update every node in the list
     */
    public void renderAllNodes() {
        // The step count is mapBottom taken at entry. Each node is drawn and then updated; if the
        // update removed it, its next slot is -1 and the walk continues from lastFreedNext.
        int currentIdx=playerItem,idsSize=mapBottom;
        for (int i = 0; i < idsSize; i++) {
            drawEntity(currentIdx);
            updateEntity(currentIdx);
            currentIdx=entities[12*currentIdx+7]==-1?lastFreedNext:entities[12*currentIdx+7];
        }
    }

    /**
     * Draws every node whose type is neither 16 nor 4 to 7, without updating any. Calling
     * renderEffectNodes afterwards draws those types on top and updates each node once.
     */
    public void renderNodesExceptEffects() {
        // 只画类型不是16、也不在4~7之间的节点
        int currentIdx=playerItem,idsSize=mapBottom;
        for (int i = 0; i < idsSize; i++) {
            if (entities[currentIdx*12+0]!=16&&(entities[currentIdx*12+0]<4||entities[currentIdx*12+0]>7)) drawEntity(currentIdx);
            currentIdx=entities[12*currentIdx+7]==-1?lastFreedNext:entities[12*currentIdx+7];
        }  
    }

    public void renderEffectNodes() {
        // 只画类型16或4~7的节点，但更新所有节点
        int currentIdx=playerItem,idsSize=mapBottom;
        // updateEntity runs for every node whatever its type, so this pass alone advances the
        // whole list.
        for (int i = 0; i < idsSize; i++) {
            if (entities[currentIdx*12+0]==16||(entities[currentIdx*12+0]>=4&&entities[currentIdx*12+0]<=7)) drawEntity(currentIdx);
            updateEntity(currentIdx);
            currentIdx=entities[12*currentIdx+7]==-1?lastFreedNext:entities[12*currentIdx+7];
        }
        
    }

    /**
     * Same test with im false: enemies are still cleared, only the effect nodes are not added.
     */
    public int item_test(int x, int y, int w, int h) {
        return item_test(x, y, w, h, false);
    }

    /**
     * Returns hits minus one, so -1 means nothing was hit and 0 means one hit. Hit enemies are
     * cleared and counted down in enemyCount2, except kind-2 enemies in phase 1 to 4, which are
     * counted but stay active. im decides whether effect nodes are added: 0x4 for a kill, 0x4a for
     * a kind-2 hit.
     */
    public int item_test(int x, int y, int w, int h, boolean im) {
        int count=-1;
        for (int i = 0; i < 15; i++) {
            if (enemyState[i*9+0] == 1){
                // Stages 1 and 3 with tileMap[scrollX] below 4 use a pseudo-3D view. Positions are
                // projected toward x 67 and upward by 38 in proportion to depth/size, and only
                // enemies whose depth is exactly size+2 can be hit.
                if ((stage==1||stage==3)&&tileMap[scrollX]<4) {
                    int size=8;
                    if (enemyState[i*9+3]%10==3) size+=2;
                    if (enemyState[i*9+3]>=10) size-=2;
                    if (enemyState[i*9+3]%10==2&&enemyState[i*9+7]>=1&&enemyState[i*9+7]<=4){
                        // Kind 2 is projected at a fixed depth of 10 with size 8: x 32 and y 150
                        // give x1 = 32+(67-18)*10/8 = 93 and y1 = 103.
                        int x1=enemyState[i*9+1]+(67-enemyState[i*9+1]*9/16)*10/8,y1=enemyState[i*9+2]-47;
                        if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                            if (im) addNode(0x4a,x1,y1,0,0,0);
                            count++;
                        }
                    }else if (enemyState[i*9+4]%100==size+2) {
                        // The same projection at the enemy's own depth; x 32, y 150, depth 10 and
                        // size 8 again give (93,103).
                        int x1=enemyState[i*9+1]+(67-enemyState[i*9+1]*9/16)*enemyState[i*9+4]/size,y1=enemyState[i*9+2]-38*(enemyState[i*9+4]%100)/size;
                        if (enemyState[i*9+3]%10==3) {
                            // Kind 3 first adds a circular offset. (24-animFrame2+i)<<2 binds
                            // before the +4, so the index is 4 plus a multiple of 4 and the offset
                            // is 0 or ±16.
                            x1=enemyState[i*9+1]+16*sineTable[(4+(24-animFrame2+i<<2))%16]/256+(67-(enemyState[i*9+1]+16*sineTable[(4+(24-animFrame2+i<<2))%16]/256)*9/16)*enemyState[i*9+4]/size;
                        }else if (enemyState[i*9+3]%10==4) {
                            // Kind 4 shifts the target x by 6 for each step of the depth's
                            // hundreds digit away from 2, e.g. depth 310 aims at 73.
                            x1=enemyState[i*9+1]+(67+6*((enemyState[i*9+4]/100)-2)-enemyState[i*9+1]*9/16)*(enemyState[i*9+4]%100)/size;
                        }
                        if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                            if (im) addNode(0x4,x1,y1,0,0,0);
                            enemyState[i*9+0] = 0;
                            enemyCount2--;
                            count++;
                        }
                    }
                }else{
                    // Elsewhere the enemy's own position is tested, with no projection.
                    int x1=enemyState[i*9+1],y1=enemyState[i*9+2];
                    if (enemyState[i*9+3]%10==3) {
                        // 绕圈的敌人：按正弦表偏移，并把检测框放大一圈
                        x1+=16*sineTable[(4+(24-animFrame2+i<<2))%16]/256;
                        y1+=16*sineTable[(8+(24-animFrame2+i<<2))%16]/256;
                        x--;
                        y--;
                        w+=2;
                        h+=2;
                    }
                    // A kind-2 enemy in phase 1 to 4 hits if its origin lies in the box, or if a
                    // ray from it in direction enemyState[4] crosses the box. x1 and y1 then move
                    // to the crossing point, where the effect is placed.
                    if (enemyState[i*9+3]%10==2&&enemyState[i*9+7]>=1&&enemyState[i*9+7]<=4){
                        boolean xa=false;
                        if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) xa=true;
                        else{
                            // h1 and y2 are the box's left and top relative to the ray origin.
                            // Even directions step 45 degrees: 0 is right, 4 up, 8 left and 12
                            // down (screen y grows downward), with the diagonals in between.
                            int h1=x-x1,y2=y-y1;
                            // 按方向沿射线检测与矩形的交点
                            switch (enemyState[i*9+4]) {
                                case 0:
                                    // The box lies to the right and spans the origin's y. Origin
                                    // (50,100) and box (80,90,20,20) give h1 30, y2 -10 and y2+h
                                    // 10, so the hit is at (80,100).
                                    if (h1>=0&&y2<=0&&y2+h>=0){
                                        xa=true;
                                        x1+=h1;
                                    }
                                    break;
                                case 2:
                                    // Up-right: first tries the left edge at height -h1, then the
                                    // bottom edge.
                                    if (h1>=0&&h1*-1>=y2&&h1*-1<=y2+h){
                                        xa=true;
                                        x1+=h1;
                                        y1+=h1*-1;
                                    }else if (y2+h<=0&&(y2+h)*-1>=h1&&(y2+h)*-1<=h1+w){
                                        xa=true;
                                        x1+=(y2+h)*-1;
                                        y1+=y2+h;
                                    }
                                    break;
                                case 4:
                                    if (y2+h<=0&&h1<=0&&h1+w>=0){
                                        xa=true;
                                        y1+=y2+h;
                                    }
                                    break;
                                case 6:
                                    // Up-left: the right edge, else the bottom edge.
                                    if (h1+w<=0&&h1+w>=y2&&h1+w<=y2+h){
                                        xa=true;
                                        x1+=h1+w;
                                        y1+=h1+w;
                                    }else if (y2+h<=0&&y2+h>=h1&&y2+h<=h1+w){
                                        xa=true;
                                        x1+=y2+h;
                                        y1+=y2+h;
                                    }
                                    break;
                                case 8:
                                    if (h1+w<=0&&y2<=0&&y2+h>=0){
                                        xa=true;
                                        x1+=h1+w;
                                    }
                                    break;
                                case 10:
                                    // Down-left: the right edge, else the top edge.
                                    if (h1+w<=0&&(h1+w)*-1>=y2&&(h1+w)*-1<=y2+h){
                                        xa=true;
                                        x1+=h1+w;
                                        y1+=(h1+w)*-1;
                                    }else if (y2>=0&&y2*-1>=h1&&y2*-1<=h1+w){
                                        xa=true;
                                        x1+=y2*-1;
                                        y1+=y2;
                                    }
                                    break;
                                case 12:
                                    if (y2>=0&&h1<=0&&h1+w>=0){
                                        xa=true;
                                        y1+=y2;
                                    }
                                    break;
                                case 14:
                                    // Down-right: the left edge, else the top edge.
                                    if (h1>=0&&h1>=y2&&h1<=y2+h){
                                        xa=true;
                                        x1+=h1;
                                        y1+=h1;
                                    }else if (y2>=0&&y2>=h1&&y2<=h1+w){
                                        xa=true;
                                        x1+=y2;
                                        y1+=y2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (xa) {
                            if (im) addNode(0x4a,x1,y1,0,0,0);
                            count++;
                        }
                    }else if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                        if (im) addNode(0x4,x1,y1,0,0,0);
                        enemyState[i*9+0] = 0;
                        enemyCount2--;
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Only enemies at y 151 or more are tested, always through the pseudo-3D projection but
     * without the depth gate or the shrink for kinds 10 and up. Returns hits minus one. ef only
     * gates the 0x4a effect, while cleared enemies always leave a 0x4 node.
     */
    public int item_test_2(int x, int y, int w, int h,boolean ef) {
        int count=-1;
        for (int i = 0; i < 15; i++) {
            if (enemyState[i*9+0] == 1&&enemyState[i*9+2]>=151){
                int size=8;
                if (enemyState[i*9+3]%10==3) size+=2;
                int y1=enemyState[i*9+2]-38*(enemyState[i*9+4]%100)/size;
                int x1=enemyState[i*9+1]+(67-enemyState[i*9+1]*9/16)*enemyState[i*9+4]/size;
                if (enemyState[i*9+3]%10==3) {
                    x1=enemyState[i*9+1]+16*sineTable[(4+(24-animFrame2+i<<2))%16]/256+(67-(enemyState[i*9+1]+16*sineTable[(4+(24-animFrame2+i<<2))%16]/256)*9/16)*enemyState[i*9+4]/size;
                }else if (enemyState[i*9+3]%10==4) {
                    x1=enemyState[i*9+1]+(67+6*(enemyState[i*9+4]/100-2)-enemyState[i*9+1]*9/16)*(enemyState[i*9+4]%100)/size;
                }
                if (enemyState[i*9+3]%10==2&&enemyState[i*9+7]>=1&&enemyState[i*9+7]<=4){
                    boolean xa=false;
                    if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) xa=true;
                    else {
                        // x2: 右半屏为1，左半屏为-1
                        int h1=x-x1,y2=y-y1,a=x1,x2=x1>120?1:-1;
                        if (enemyState[9*i+6]==0&&y2+h<=0&&h1<=0&&h1+w>=0){
                            xa=true;
                        }else if (enemyState[9*i+6]==1&&y2+h<=0&&x2*(y2+h)*1/5>=h1&&x2*(y2+h)*1/5<=h1+w){
                            a+=x2*(y2+h)*1/5;
                            y1+=y2+h;
                            xa=true;
                        }else if (enemyState[9*i+6]==2&&y2+h<=0&&x2*(y2+h)*10/24>=h1&&x2*(y2+h)*10/24<=h1+w){
                            xa=true;
                            a+=x2*(y2+h)*10/24;
                            y1+=y2+h;
                        }else if (enemyState[9*i+6]==3&&y2+h<=0&&x2*(y2+h)*10/15>=h1&&x2*(y2+h)*10/15<=h1+w){
                            xa=true;
                            a+=x2*(y2+h)*10/15;
                            y1+=y2+h;
                        }else if (enemyState[9*i+6]==4&&y2+h<=0&&x2*(y2+h)*10/12>=h1&&x2*(y2+h)*10/12<=h1+w){
                            xa=true;
                            a+=x2*(y2+h)*10/12;
                            y1+=y2+h;
                        }
                        // a equals x1 unless a slanted case matched, so x1 moves only on a hit.
                        x1=a;
                    }
                    if (xa) {
                        if (ef) addNode(0x4a,x1,y1,0,0,0);
                        count++;
                    }
                }else if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                    addNode(0x4,x1,y1,0,0,0);
                    enemyState[i*9+0] = 0;
                    enemyCount2--;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Passes false as the last argument to tryHitPlayer and returns its answer.
     */
    public boolean testPlayerHit(int x, int y, int width, int height) {
        return tryHitPlayer(x, y, width, height, false);
    }
	
}
