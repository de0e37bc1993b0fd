/*
 * Handles the player's hit tests, direction lookup, enemy spawning and clearing, screen shake and
 * freeing of resources for the game canvas. Player state sits in layerStates[activePlayer]: slot 1
 * is the centre x, slot 2 the foot y and slot 3 the state. Entities live in the flat entities
 * array as 12-int records, linked through slot 7. spawnEnemies and drawPowerUps add records with
 * addNode, and updateSprites walks the list from currentSprite and removes them. startFade sets
 * the shake parameters, and after it stepFade must be called once per frame to write bgOffsetX and
 * bgOffsetY.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
    // 检测攻击区域是否命中玩家；needFlash为真且layerStates[][9]==30时，命中后进入受击状态
    public boolean tryHitPlayer(int attackX, int attackY, int attackW, int attackH, boolean needFlash)
    {
        // The box is always 16 wide and centred on slot 1. Its height and top edge depend on the
        // state in slot 3.
        int playerW = 16;
        // 根据当前状态计算玩家碰撞盒尺寸
        int playerH = 0;
        int playerX = layerStates[activePlayer][1] - 8;
        int playerY = layerStates[activePlayer][2];
        // States 0 and 8 use a 32-high box whose bottom lies 8 below the foot. For example, y=100
        // gives a top of 76, so the box spans 76..108.
        if(layerStates[activePlayer][3] == 0 || layerStates[activePlayer][3] == 8)
        {
            playerH = 32;
            playerY = (layerStates[activePlayer][2] - 32) + 8;
        } else
        if(layerStates[activePlayer][3] == 2)
        {
            playerH = 24;
            playerY = (layerStates[activePlayer][2] - 32) + 8;
        } else
        if(layerStates[activePlayer][3] == 1)
        {
            // In stages 1 and 3, playerH stays 0 here, so the guard below always returns false for
            // state 1.
            if(stage != 1 && stage != 3)
            {
                playerH = 16;
                playerY = (layerStates[activePlayer][2] - 16) + 8;
            }
        } else
        if(layerStates[activePlayer][3] == 3)
        {
            playerH = 16;
            // For state 3 the box is the lower half, 16 high. For example, y=100 gives a top of
            // 84.
            playerY = (layerStates[activePlayer][2] - 32) + 8 + 8;
        } else
        if(layerStates[activePlayer][3] == 4)
        {
            playerH = 16;
            playerY = (layerStates[activePlayer][2] - 16) + 8;
        }
        // States 5, 6, 7 and anything above 8 are never hit. With needFlash, a hit is possible
        // only when slot 9 is 30, or when slot 9 is below 30 and slot 7 is 1.
        if(layerStates[activePlayer][3] >= 5 && layerStates[activePlayer][3] != 8 || layerStates[activePlayer][9] != 30 && needFlash && (layerStates[activePlayer][9] >= 30 || layerStates[activePlayer][7] != 1) || isEnding || playerH <= 0)
            return false;
        boolean hit;
        // The wider box must go first. rectsOverlap only tests whether the second box's edges fall
        // inside the first, so a narrow first box lying inside a wider second box would be missed.
        if(attackW >= playerW)
            hit = rectsOverlap(attackX, attackY, attackW, attackH, playerX, playerY, playerW, playerH);
        else
            hit = rectsOverlap(playerX, playerY, playerW, playerH, attackX, attackY, attackW, attackH);
        // A hit found while slot 9 is below 30 is still returned, but it leaves the state
        // unchanged.
        if(hit && needFlash && layerStates[activePlayer][9] == 30)
        {
            // 被击中后进入受击状态
            layerStates[activePlayer][3] = 6;
            // State 6 fails the >=5 guard, so later calls report no hit until slot 3 changes
            // again.
            layerStates[activePlayer][6] = 1;
        }
        return hit;
    }

    // 与tryHitPlayer相同，但碰撞盒只区分状态0/8、2和1
    public boolean checkHitPlayer(int attackX, int attackY, int attackW, int attackH, boolean needFlash)
    {
        // States 3 and 4 get no height here, so they always return false. State 1 is hittable in
        // every stage, unlike in tryHitPlayer.
        int playerW = 16;
        int playerH = 0;
        int playerX = layerStates[activePlayer][1] - 8;
        int playerY = layerStates[activePlayer][2];
        if(layerStates[activePlayer][3] == 0 || layerStates[activePlayer][3] == 8)
        {
            playerH = 32;
            playerY = (layerStates[activePlayer][2] - 32) + 8;
        } else
        if(layerStates[activePlayer][3] == 2)
        {
            playerH = 24;
            playerY = (layerStates[activePlayer][2] - 32) + 8;
        } else
        if(layerStates[activePlayer][3] == 1)
        {
            playerH = 16;
            playerY = (layerStates[activePlayer][2] - 16) + 8;
        }
        // This is the same guard as in tryHitPlayer.
        if(layerStates[activePlayer][3] >= 5 && layerStates[activePlayer][3] != 8 || layerStates[activePlayer][9] != 30 && needFlash && (layerStates[activePlayer][9] >= 30 || layerStates[activePlayer][7] != 1) || isEnding || playerH <= 0)
            return false;
        boolean hit;
        if(attackW >= playerW)
            hit = rectsOverlap(attackX, attackY, attackW, attackH, playerX, playerY, playerW, playerH);
        else
            hit = rectsOverlap(playerX, playerY, playerW, playerH, attackX, attackY, attackW, attackH);
        // As in tryHitPlayer, only a slot 9 value of exactly 30 switches the player into state 6.
        if(hit && needFlash && layerStates[activePlayer][9] == 30)
        {
            layerStates[activePlayer][3] = 6;
            layerStates[activePlayer][6] = 1;
        }
        return hit;
    }

    // 判断两个矩形是否重叠
    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Each axis passes when either edge of the second box lies in the first box's range,
        // including the end points. For example, (0,0,16,32) against (16,10,4,4) passes because
        // x2=16 equals x1+w1.
        boolean overlap = (x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1) && (y2 >= y1 && y2 <= y1 + h1 || y2 + h2 >= y1 && y2 + h2 <= y1 + h1);
        // This covers a second box taller than the first that spans it vertically. A second box
        // wider on both sides is still not detected, which is why callers put the wider box first.
        if(!overlap && (x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1) && y2 <= y1 && y2 + h2 >= y1 + h1)
            overlap = true;
        return overlap;
    }

    // 计算从(x,y)到玩家当前位置的角度（查表）
    public int angleTo(int x, int y)
    {
        // The target point is 12 above the foot y.
        return angleBetween(x, y, layerStates[activePlayer][1], layerStates[activePlayer][2] - 12);
    }

    // 计算两点之间的角度（缩小坐标后查表）
    public int angleBetween(int x1, int y1, int x2, int y2)
    {
        // Both deltas are halved together, which keeps their ratio roughly the same until both fit
        // the 8x8 table index dx + dy*8. Integer division truncates toward zero.
        int dx = x2 - x1;
        int dy = y2 - y1;
        // 缩小坐标直到dy在±8以内
        while(dy >= 8 || dy <= -8)
        {
            dx /= 2;
            dy /= 2;
        }
        // 利用角度表按象限分支
        if(0 <= dx)
        {
            // dx>=8时继续缩小坐标
            while(8 <= dx)
            {
                dx /= 2;
                dy /= 2;
            }
            // For example, dx=20 and dy=-10 halve to 10,-5 and then to 5,-2. Because dy<0, the
            // result is 32 - angleTable[5+16].
            if(0 <= dy)
                return angleTable[dx + (dy << 3)];
            return 32 - angleTable[dx - (dy << 3)];
        }
        // dx<=-8时继续缩小坐标
        while(-8 >= dx)
        {
            dx /= 2;
            dy /= 2;
        }
        // Here dx<0. The table is read with -dx, and for negative dy with -(dy<<3), so the index
        // is never negative.
        if(0 <= dy)
            return 64 - angleTable[-dx + (dy << 3)];
        return 32 + angleTable[-dx - (dy << 3)];
    }

    // 环绕方向选择（返回两个方向中较短的环绕路径）
    public int wrapDelta(int from, int to, int max)
    {
        int delta;
        // The function gives the signed shortest step on a ring of size max. For example, with
        // max=64, from=60 and to=4, the difference -56 becomes +8. With from=4 and to=60 it
        // becomes -8. A gap of exactly half the ring always comes out as +max/2.
        if(from == to)
            return 0;
        if(to - from > 0 && to - from <= max / 2)
            delta = to - from;
        else
        if(to - from > max / 2)
            delta = (to - from) - max;
        else
        if(to - from < 0 && to - from > -max / 2)
            delta = to - from;
        else
        if(to - from <= -max / 2)
            delta = (to - from) + max;
        else
            delta = 0;
        return delta;
    }

    // 遍历实体链表，移除敌人并在其位置生成爆炸；mode=1时也移除类型7，mode=2时保留部分类型
    public void updateSprites(int mode)
    {
        // 链表遍历
        int node = currentSprite;
        // The loop bound is read once, so addNode or removeNode calls during the walk do not
        // change the number of steps.
        int count = mapBottom;
        for(int i = 0; i < count; i++)
        {
            // Each record takes 12 ints. Slot 0 is the type, 1 and 2 are the position, and 7 is
            // the link to the next node.
            int px = entities[node * 12 + 1];
            int py = entities[node * 12 + 2];
            // Types 2..7, 68 and 69 are kept. Mode 1 removes type 7 only.
            if(entities[node * 12 + 0] >= 2 && entities[node * 12 + 0] <= 7 || entities[node * 12 + 0] == 68 || entities[node * 12 + 0] == 69)
            {
                if(mode == 1 && entities[node * 12 + 0] == 7)
                    removeNode(node);
            }
            else if(entities[node * 12 + 0] != 9 && entities[node * 12 + 0] != 15 && entities[node * 12 + 0] != 56 && entities[node * 12 + 0] != 23 && entities[node * 12 + 0] != 63 && entities[node * 12 + 0] != 39 && entities[node * 12 + 0] != 40 && entities[node * 12 + 0] != 29 && entities[node * 12 + 0] != 47 && entities[node * 12 + 0] != 30 && entities[node * 12 + 0] != 34 && entities[node * 12 + 0] != 52 && entities[node * 12 + 0] != 18 && entities[node * 12 + 0] != 27 && entities[node * 12 + 0] != 19 && entities[node * 12 + 0] != 20 && entities[node * 12 + 0] != 26 && entities[node * 12 + 0] != 44 && entities[node * 12 + 0] != 43 && entities[node * 12 + 0] != 62 && entities[node * 12 + 0] != 49 && entities[node * 12 + 0] != 38 && entities[node * 12 + 0] != 45)
            {
                // Types in the long exclusion list go to the final branch. Every other type is
                // removed here, and most first spawn an explosion of type 5 or 6 at an offset
                // chosen per type.
                if(entities[node * 12 + 0] == 50)
                {
                    // The type-50 position is read with >>8, so it is stored with 8 fractional
                    // bits. For example, py=0xC800 gives 200, which is past 196, so the record is
                    // removed with no explosion.
                    if(py >> 8 <= 196)
                        addNode(6, px >> 8, py >> 8, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 0)
                {
                    addNode(5, px, py - 12, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 71 || entities[node * 12 + 0] == 72)
                {
                    addNode(5, px, py - 13, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] >= 58 && entities[node * 12 + 0] <= 60)
                {
                    addNode(5, px, py - 12, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 1)
                {
                    addNode(5, px + 12, py + 20, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 21)
                {
                    addNode(5, px + 8, py - 8, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 22)
                {
                    addNode(5, px, py, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 10)
                {
                    // Types 10 and 11 pass 1 as the sixth argument, where the other branches pass
                    // 0.
                    addNode(6, px + 16, py + 16, 0, 0, 1);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 11)
                {
                    addNode(6, px, py - 16, 0, 0, 1);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 28 || entities[node * 12 + 0] == 42 || entities[node * 12 + 0] == 41 || entities[node * 12 + 0] == 8 || entities[node * 12 + 0] == 17 || entities[node * 12 + 0] == 57 || entities[node * 12 + 0] == 53 || entities[node * 12 + 0] == 64)
                {
                    addNode(6, px, py, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 46 || entities[node * 12 + 0] == 55 || entities[node * 12 + 0] == 54)
                {
                    // Mode 2 keeps types 46, 54, 55, 14, 66, 24 and 35 alive.
                    if(mode != 2)
                    {
                        addNode(6, px, py, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 31 || entities[node * 12 + 0] == 32)
                {
                    addNode(5, px + 16, py + 16, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 33)
                {
                    addNode(5, px + 8, py + 8, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 14 || entities[node * 12 + 0] == 66)
                {
                    if(mode != 2)
                    {
                        addNode(6, px + 4, py + 4, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 24)
                {
                    if(mode != 2)
                    {
                        addNode(6, px + 8, py + 8, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 35)
                {
                    if(mode != 2)
                    {
                        addNode(5, px + 16, py + 8, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 36)
                {
                    // 按朝向和状态决定爆炸位置
                    if(entities[node * 12 + 3] % 100 == 0)
                    {
                        // The explosion offset for type 36 depends on slot 3 modulo 100 and on
                        // slot 5 being -1, 0 or 1. Any other combination removes the record
                        // without an explosion.
                        if(entities[node * 12 + 5] == -1)
                            addNode(5, px + 16, (py + 8) - 5, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 0)
                            addNode(5, px + 16, py + 8, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 1)
                            addNode(5, px + 16, py + 16, 0, 0, 0);
                    } else
                    if(entities[node * 12 + 3] % 100 == 1)
                    {
                        if(entities[node * 12 + 5] == -1)
                            addNode(5, px + 16, (py - 8) + 5, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 0)
                            addNode(5, px + 16, py - 8, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 1)
                            addNode(5, px + 16, py - 8, 0, 0, 0);
                    }
                    removeNode(node);
                } else
                {
                    // Any other type is removed without an explosion, whatever the mode.
                    removeNode(node);
                }
            } else
            if(mode != 2)
            {
                // Types in the exclusion list are removed without an explosion except in mode 2.
                removeNode(node);
            }
            // 取下一个节点；节点已被移除时从lastFreedNext继续
            int next = entities[12 * node + 7];
            // The link is read only after a possible removal, so the lastFreedNext fallback is
            // needed whenever this step removed the node.
            if(next == -1)
                next = lastFreedNext;
            node = next;
        }
    }

    /**
     * The method first returns when the scroll position is outside the current stage's spawn
     * windows. It then spawns a stage-specific pattern. In stages 1 and 3, scrollX indexes tileMap
     * directly as a step counter.
     */
    public void spawnEnemies()
    {
        // ========== 卷轴位置不在本关生成范围内时返回 ==========
        if(stage == 0)
        {
            // Stage 0 spawns only while scrollX is in 33..2800.
            if(scrollX <= 32 || scrollX > 2800)
                return;
        } else
        if(stage == 1)
        {
            // Stage 1 needs tileMap[scrollX] to be 0 and bossState to be -1 or below.
            if(tileMap[scrollX] > 0 || bossState > -1)
                return;
        } else
        if(stage == 2)
        {
            if(scrollX <= 368 || scrollX >= 1920)
                return;
        } else
        if(stage == 3)
        {
            // Stage 3 skips every call in which bonusCount3 is a multiple of 100.
            if(tileMap[scrollX] > 0 || bonusCount3 % 100 == 0)
                return;
        } else
        if(stage == 4)
        {
            // Stage 4 spawns in the windows 80..2000, 2672..2800 and 3408..4032.
            if(scrollX < 80 || scrollX > 2000 && scrollX < 2672 || scrollX > 2800 && scrollX < 3408 || scrollX > 4032)
                return;
        } else
        if(stage == 5)
        {
            // Stage 5 spawns in the windows 48..1264 and 1664..2672.
            if(scrollX < 48 || scrollX > 1264 && scrollX < 1664 || scrollX > 2672)
                return;
        } else
        if(stage == 6)
        {
            // Stage 6 spawns in the windows 112..576, 1792..2112 and 2832..3344.
            if(scrollX < 112 || scrollX > 576 && scrollX < 1792 || scrollX > 2112 && scrollX < 2832 || scrollX > 3344)
                return;
        } else
        if(stage == 7)
            return;
        // ========== 小怪生成（随机位置+边缘检查） ==========
        if(currentTrack == 0)
        {
            if(stage == 1 || stage == 3)
            {
                // 第1/3关：按模式轮流生成敌人
                if(tileMap[scrollX] == 0)
                {
                    // 随机选择左右两侧（0/1）
                    int spriteType = Math.abs(random.nextInt()) % 2;
                    // Side 0 gives 0x44 and side 1 gives 0xac. The value is passed as the second
                    // argument of addNode.
                    int posY = spriteType == 0 ? 0x44 : 0xac;
                    // Here bossHealth is a pattern index from 0 to 4. A value of 4 with shielded
                    // false is re-rolled to 0..3 and then handled by the branches below in the
                    // same call.
                    if(bossHealth == 4 && !shielded)
                        // 随机选择下一个生成模式
                        bossHealth = Math.abs(random.nextInt()) % 4;
                    // After a re-roll bossHealth can no longer be 4, so the type-58 branch runs
                    // only when shielded is true.
                    if(bossHealth == 4 && shielded)
                    {
                        // 生成类型58的敌人
                        if(scrollX == 8)
                            addNode(54 + 4, posY, 112, spriteType, 0, 10);
                        else
                        if(scrollX == 20)
                            addNode(54 + 4, posY, 112, spriteType, 0, 20);
                        else
                        {
                            // Outside scrollX 8 and 20, the sixth argument cycles 1, 2, 3, 4
                            // through bonusCount.
                            addNode(54 + 4, posY, 112, spriteType, 0, bonusCount + 1);
                            bonusCount = (bonusCount + 1) % 4;
                        }
                        shielded = false;
                    } else
                    if(bossHealth == 1)
                        addNode(55 + 4, posY, 112, spriteType, 0, 0);
                    else
                    if(bossHealth == 3)
                    {
                        // 一次生成四个类型60的敌人
                        addNode(56 + 4, posY, 112, spriteType * 10 + spriteType, 0, 0);
                        // ((spriteType<<1)-1) is -1 for side 0 and +1 for side 1. The four
                        // entities therefore step 8 apart, going down from 0x44 or up from 0xac.
                        // Their fourth arguments are 0,0,10,10 for side 0 and 11,11,1,1 for side
                        // 1.
                        addNode(56 + 4, posY + ((spriteType << 1) - 1 << 3), 112, spriteType * 10 + spriteType, 0, 0);
                        addNode(56 + 4, posY + ((spriteType << 1) - 1) * 16, 112, (1 - spriteType) * 10 + spriteType, 0, 0);
                        addNode(56 + 4, posY + ((spriteType << 1) - 1) * 24, 112, (1 - spriteType) * 10 + spriteType, 0, 0);
                    } else
                    if(bossHealth == 0 || bossHealth == 2)
                        // 第3关在scrollX!=20时从随机一侧生成，否则两侧各生成一个
                        if(stage == 3 && scrollX != 20)
                            addNode(56 + 4, posY, 112, spriteType, 2, 0);
                        else
                        {
                            addNode(56 + 4, 0x44, 112, 0, 1, 0);
                            addNode(56 + 4, 0xac, 112, 1, 1, 0);
                        }
                    // The index advances modulo 5 after every spawn, so pattern 4 comes up every
                    // fifth call.
                    bossHealth = (bossHealth + 1) % 5;
                    return;
                }
            } else
            {
                // 第0/2/4~6关：随机敌人生成逻辑
                short spawnY[] = new short[15];
                // spawnType is 1 for a left-edge candidate and 0 for a right-edge candidate.
                // spawnY holds the row 0..14.
                short spawnType[] = new short[15];
                int spawnCount = 0;
                for(short i = 0; i < 15; i++)
                {
                    // 第2关：检查顶部和底部的地块值3
                    if(stage == 2)
                    {
                        // Stage 2 checks entry 0 of each of 15 columns starting at scrollX/16 for
                        // the value 3. Its candidates later put the scroll offset into the third
                        // argument of addNode instead of the second.
                        if(tileMap[(scrollX / 16 + i) * 15] == 3)
                        {
                            spawnType[spawnCount] = 1;
                            spawnY[spawnCount++] = i;
                        }
                    } else
                    if((stage != 5 || (scrollX <= 1264 || scrollX > 1872) && scrollX < 1952) && (stage != 6 || scrollX <= 480 || scrollX > 576) && tileMap[(scrollX / 16) * 15 + i] % 2 == 1 && tileMap[(scrollX / 16 + 1) * 15 + i] % 2 == 1)
                    {
                        // A left candidate needs an odd tile in row i of both leftmost columns.
                        // Stage 5 allows only scrollX<=1264 or 1873..1951, and stage 6 allows only
                        // scrollX<=480 or >576.
                        spawnType[spawnCount] = 1;
                        spawnY[spawnCount++] = i;
                    }
                    if(stage == 2)
                    {
                        if(tileMap[(scrollX / 16 + i) * 15 + 14] == 3)
                        {
                            spawnType[spawnCount] = 0;
                            spawnY[spawnCount++] = i;
                        }
                    } else
                    if((stage != 5 || scrollX < 1168 || scrollX > 1664) && tileMap[((scrollX + 240) / 16) * 15 + i] % 2 == 1 && tileMap[((scrollX + 240) / 16 - 1) * 15 + i] % 2 == 1)
                    {
                        // This tests the column at (scrollX+240)/16 and the one to its left. Stage
                        // 5 allows only scrollX<1168 or >1664.
                        spawnType[spawnCount] = 0;
                        spawnY[spawnCount++] = i;
                    }
                }
                // With no candidates nothing spawns. A trio needs shielded true, and a single
                // spawn sets it true while a trio sets it false, so two trios never come in a row.
                if(spawnCount > 0)
                    if(stage != 5 && Math.abs(random.nextInt()) % 6 == 0 && shielded)
                    {
                        // 一次生成三个相邻的敌人
                        int selIdx = Math.abs(random.nextInt()) % spawnCount;
                        // The left side uses -12 and the right side 0xfc.
                        int obsX = spawnType[selIdx] != 0 ? -12 : 0xfc;
                        // The spawn is skipped only when the player is within 16 of the row and
                        // within 80 of the spawn x. For example, row 6 (96) against y=100 and
                        // x=200 against 252 is skipped.
                        if(Math.abs(spawnY[selIdx] * 16 - layerStates[activePlayer][2]) > 16 || Math.abs(layerStates[activePlayer][1] - obsX) > 80)
                        {
                            if(stage == 2)
                            {
                                addNode(0, obsX, (scrollX - scrollX % 16) + spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                                // The trio extends inward. Left starts at -12, 4, 20 and right at
                                // 252, 236, 220.
                                addNode(0, obsX + ((spawnType[selIdx] << 1) - 1) * 16, (scrollX - scrollX % 16) + spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                                addNode(0, obsX + ((spawnType[selIdx] << 1) - 1) * 32, (scrollX - scrollX % 16) + spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                            } else
                            {
                                // scrollX - scrollX%16 aligns to a 16-pixel column. For example,
                                // scrollX=1000 gives 992.
                                addNode(0, (scrollX - scrollX % 16) + obsX, spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                                addNode(0, ((scrollX - scrollX % 16) + obsX) + ((spawnType[selIdx] << 1) - 1) * 16, spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                                addNode(0, ((scrollX - scrollX % 16) + obsX) + ((spawnType[selIdx] << 1) - 1) * 32, spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                            }
                            shielded = false;
                        }
                    } else
                    {
                        // 生成单个敌人
                        int selIdx = Math.abs(random.nextInt()) % spawnCount;
                        int enemyY = spawnType[selIdx] != 0 ? -12 : 0xfc;
                        if(Math.abs(spawnY[selIdx] * 16 - layerStates[activePlayer][2]) > 16 || Math.abs(layerStates[activePlayer][1] - enemyY) > 80)
                        {
                            if(stage == 2)
                                addNode(0, enemyY, (scrollX - scrollX % 16) + spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                            else
                                addNode(0, (scrollX - scrollX % 16) + enemyY, spawnY[selIdx] * 16, 0, spawnType[selIdx], 0);
                            shielded = true;
                        }
                    }
            }
        }
    }

    // 停止音乐；screenState为9时退出，为7时进入暂停
    void handleGameState()
    {
        // Music is stopped before either branch runs.
        stopMidi();
        if(screenState == 9)
            parent.notifyDestroyed();
        else
        if(screenState == 7 && (layerStates[activePlayer][0] > 0 || layerStates[activePlayer][3] < 6) && !isEnding)
            paused = true;
        // The counter is reset on every path, including the exit path.
        animCounter = 0;
    }

    // 第3关特定地块上定时在四个位置生成类型71/72的实体
    void drawPowerUps()
    {
        // The check fires when bgTimer is a multiple of 100. The type alternates with bgTimer/100,
        // so 300 gives 72.
        if(stage == 3 && tileMap[scrollX] == 4 && bossHealth < 3 && !isEnding && bgTimer % 100 == 0)
        {
            int powerUpType = 71 + (bgTimer / 100) % 2;
            addNode(powerUpType, 0, 118, 0, 0, 0);
            // The fourth argument is 0 for x=0 and 1 for x=240, placing a pair on each of rows 118
            // and 177.
            addNode(powerUpType, 240, 118, 1, 0, 0);
            addNode(powerUpType, 0, 177, 0, 0, 0);
            addNode(powerUpType, 240, 177, 1, 0, 0);
        }
    }

    // 在区域内按20x20网格不重复地随机生成爆炸效果
    public void scatterSprites(int count, int startX, int startY, int width, int height, int baseSprite)
    {
        int tileSize = 20;
        // Integer division drops any strip narrower than 20. For example, a 100x50 area gives
        // 5x2=10 cells.
        int tilesX = width / 20;
        int tilesY = height / 20;
        if(count > tilesX * tilesY)
            count = tilesX * tilesY;
        // The cap is 32 because usedMask is a 32-bit int with one bit per cell.
        if(count > 32)
            count = 32;
        int usedMask = 0;
        for(int i = 0; i < count; i++)
        {
            // Collisions probe forward modulo count rather than the cell count. Fewer than count
            // cells are taken at this point, so some index below count is always free and the loop
            // ends.
            int startTile = -1;
            do
                if(startTile == -1)
                    startTile = Math.abs(random.nextInt()) % (tilesX * tilesY);
                else
                    startTile = (startTile + 1) % count;
            while((usedMask & 1 << startTile) != 0);
            usedMask |= 1 << startTile;
            // Every third placement (i=0, 3, 6, ...) is type 5 and the others are type 6 with
            // baseSprite. random.nextInt()%6 jitters each axis by -5..5.
            if(i % 3 == 0)
                addNode(5, (startX + tileSize / 2 + tileSize * (startTile % tilesX)) + random.nextInt() % 6, (startY + tileSize / 2 + tileSize * (startTile / tilesX)) + random.nextInt() % 6, 0, Math.abs(random.nextInt()) % 4, 0);
            else
                addNode(6, (startX + tileSize / 2 + tileSize * (startTile % tilesX)) + random.nextInt() % 6, (startY + tileSize / 2 + tileSize * (startTile / tilesX)) + random.nextInt() % 6, 0, Math.abs(random.nextInt()) % 4, baseSprite);
        }

    }

    // 启动屏幕抖动效果
    public void startFade(int amplitude, int duration, int direction)
    {
        shakeAmplitude = amplitude;
        shakeDuration = duration;
        shakeDirection = direction;
        bgOffsetX = 0;
        bgOffsetY = 0;
        // Resetting the step makes a new call restart any shake that is already running.
        shakeStep = 0;
    }

    // 屏幕抖动更新（方向0=水平,1=垂直,2=交替,结束后回零）
    public void stepFade()
    {
        // Once the duration is reached, every call pins both offsets to 0.
        if(shakeStep >= shakeDuration)
        {
            bgOffsetX = 0;
            bgOffsetY = 0;
            return;
        }
        // The sign alternates each step and the size decays linearly, truncated toward zero. For
        // example, amplitude 6 and duration 4 give 6, -4, 3, -1, then 0.
        if(shakeDirection == 0)
            bgOffsetX = ((shakeAmplitude * (1 - ((shakeStep % 2) << 1))) * (shakeDuration - shakeStep)) / shakeDuration;
        else
        if(shakeDirection == 1)
            bgOffsetY = ((shakeAmplitude * (1 - ((shakeStep % 2) << 1))) * (shakeDuration - shakeStep)) / shakeDuration;
        else
        if(shakeDirection == 2)
        {
            // This repeats every 3 steps as (+a,+a), (-a,+a), (+a,-a) with no decay. Any other
            // direction value only advances the step.
            bgOffsetX = (1 - (((shakeStep % 3) % 2) << 1)) * shakeAmplitude;
            bgOffsetY = (1 - (((shakeStep % 3) / 2) << 1)) * shakeAmplitude;
        }
        shakeStep++;
    }

    // 释放图片/资源内存，触发GC
    public void releaseResources()
    {
        // Images 0, 1 and 31 and above are kept.
        for(int i = 2; i < 31; i++)
            images[i] = null;
        for(int i = 0; i < 67; i++)
            sprites[i] = null;
        mapData = null;
        tileMap = null;
        paletteIndex = null;
        levelData = null;
        frameData = null;
        // After this, tileMap and the other nulled arrays must be assigned again before
        // spawnEnemies or drawPowerUps run, or indexing them throws NullPointerException.
        // System.gc is only a request.
        System.gc();
    }

    /**
     * This is half the pixel width of a two-character string, computed once when the object is
     * constructed.
     */
    int halfTextWidth = font.stringWidth("\u6211\u4eec") >> 1;
    Contra_I parent;
    boolean threadRunning = false;
    Image images[] = new Image[113];
    Random random;
    int screenState;
    int bonusCount;
    int bonusCount3;
    int setVal;
    boolean isDying;
    boolean isEnding;
    int bossState;
    int stage;
    /**
     * In stages 1 and 3 this is the 0..4 spawn-pattern index, not a health value.
     */
    int bossHealth;
    int cursor;
    int gameMode = 0;
    int activePlayer = 0;
    /**
     * There is one 18-int row per player, selected by activePlayer. Slot 1 is the centre x, slot 2
     * the foot y, slot 3 the state, and slots 6, 7 and 9 are used by the hit tests.
     */
    int layerStates[][] = new int[2][18];
    int animCounter;
    byte mapData[];
    byte levelData[];
    byte frameData[];
    byte enemyData[];
    int scrollX;
    byte tileMap[];
    int paletteIndex[];
    /**
     * The array holds 60 records of 12 ints each.
     */
    int entities[] = new int[720];
    /**
     * This is the node where updateSprites continues when a removed node's link reads -1.
     */
    int lastFreedNext = 0;
    int mapBottom;
    int currentSprite;
    int currentTrack;
    /**
     * This toggles between single and group spawns.
     */
    boolean shielded;
    boolean paused = false;
    int timer = 0;
    int bgTimer = 0;
    Actor sprites[] = new Actor[67];
    int shakeAmplitude;
    int shakeDuration;
    int shakeStep;
    int shakeDirection;
    int bgOffsetX = 0;
    int bgOffsetY = 0;
}
