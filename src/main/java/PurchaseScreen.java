/*
 * Runs an in-game purchase confirmation screen as a small state machine. update drives it and
 * paint draws it, and both are keyed on the shared static state and selectedIndex. State 0 shows
 * the cost text for the selected item and either starts sending or leaves for GameMain.lastScene.
 * State 2 offers a retry after a failed send. State 3 applies the bought effect once and persists
 * it, then moves to state 4, the success screen. Effects that outlive a session are written by
 * saveRecords to the record store "sms" and read back by reset, so the two methods must keep the
 * same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PurchaseScreen
{
    /**
     * Values 0 to 9 pick from itemDescriptions and 10 to 16 from extraDescriptions. The effect
     * switch in state 3 acts only on 0 to 10.
     */
    public static int selectedIndex = 0;
    
    /**
     * 0 is the prompt, 1 sending, 2 send failed, 3 apply the purchase, and 4 success; paint has a
     * case for each.
     */
    static int state;
    
    /**
     * Cleared when the prompt is cancelled in state 0 and set when a purchase is applied in state
     * 3.
     */
    static boolean dirty = false;
    
    /**
     * One cost prompt for each index from 0 to 9, drawn wrapped by paint in state 0. The cancel
     * branches in update compare selectedIndex with this array's length.
     */
    private static String[] itemDescriptions = {
        "购买游戏币10000两，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？",
        "购买主角等级提高一级，仅本条信息会自动覆盖当前游戏进度，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买开启在战斗中获得三倍金钱，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买开启在战斗中获得双倍经验，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买解除等级上限，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买开启不遇敌模式，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "游戏币不够,购买游戏币10000两，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买该人物加入到队伍中，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "游戏失败，让他原地复活继续战斗需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买此次与高手对决的机会，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？"
    };
    /**
     * Prompts for indexes 10 to 16, looked up as selectedIndex minus 10.
     */
    private static String[] extraDescriptions = {
        "购买存档（可激活此三条存档），需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "开启后续关卡，需支付信息费2元，本游戏通关共需支付2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买双倍攻击力（仅在战斗中体现双倍攻击力），需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "开启本游戏唯一剧情计费点，信息费1元/条（共2条，合计2元）不含通信费。", 
        "购买该人物加入到队伍中，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买此秘笈，需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否支付？", 
        "购买此次战斗敌人全灭功能。需发送1条短信，2元/条（不含通信费），是否支付？"
    };
    
    /**
     * 17 codes, equal in count to the 10 + 7 prompts of the two description arrays.
     */
    public static final String[] orderCodes = {
        "01", 
        "02", 
        "03", 
        "04", 
        "05", 
        "06", 
        "07", 
        "08", 
        "09", 
        "10", 
        "11", 
        "12", 
        "13", 
        "14", 
        "15",
        "16",
        "17"
    };

    /**
     * Holds the result of skillForLevel for the last bought level, and learnSkill is called only
     * when it is 0 or more.
     */
    private static int pendingSlot = -2;

    /**
     * Level of the first member of the first team after the last bought level-up.
     */
    private static int currentLevel;
    
    static int[] codeMap = {
        5, 1, 14, 2, 13, 3, 12, 4, 10, 5,
        16, 6, 5, 7, 7, 8, 1, 9, 16, 10,
        8, 11, 0, 12, 16, 13, 0, 14, 7, 15,
        9, 16, 16, 17
    };

    public static void update()
    {
        switch (state)
        {
            case 0:
                // Accepting the prompt makes a MessageScreen and moves to state 1. For index 1 the
                // level check below refuses first, leaving the screen in state 0.
                if (GameCanvas.isPressed(16389))
                {
                    // a level purchase is refused once the level cap is reached
                    if ((selectedIndex == 1) && 
                        (Palette.levelCapRemoved 
                            ? (Palette.teams[0][0].values[0] >= 99) 
                            : (Palette.teams[0][0].values[0] == Palette.maxLevel)))
                    {
                        break;
                    }
                        
                    // update does nothing in state 1 and never sets state 2 or 3 itself, so the
                    // screen stays on the sending text until state is changed.
                    state = 1;
                    
                    new MessageScreen();
                }
                
                if (GameCanvas.isPressed(16390))
                {
                    dirty = false;
                    
                    // itemDescriptions.length - 2 is 8. Cancelling that prompt calls
                    // finishBattle(true) and setScene(-2), then switches to game state 0xc with a
                    // battle requested.
                    if (selectedIndex == itemDescriptions.length - 2)
                    {
                        Palette.finishBattle(true);
                        Game.setScene(-2);
                        GameMain.gameState = 0xc;
                        GameMain.battleRequested = true;
                    }
                    else if (selectedIndex == 16)
                    {
                        // Index 16 is the last extra prompt. Cancelling it resets stageIndex to 0
                        // and reloads the stage before going back to lastScene.
                        GameMain.stageIndex = 0;
                        Game.reloadStage();
                        GameMain.gameState = GameMain.lastScene;
                    } 
                    else
                    {
                        GameMain.gameState = GameMain.lastScene;
                    }
                }
                break;
            case 1:
                {
                    break;
                }
            case 2:
                {
                    // The retry screen repeats the state 0 accept logic, so a retry is also
                    // refused once the level limit is reached.
                    if (GameCanvas.isPressed(16389))
                    {
                        if ((selectedIndex == 1) && 
                            (Palette.levelCapRemoved 
                                ? (Palette.teams[0][0].values[0] >= 99) 
                                : (Palette.teams[0][0].values[0] == Palette.maxLevel)))
                        {
                            break;
                        }
                            
                        state = 1;
                        
                        new MessageScreen();
                    }
                    
                    if (GameCanvas.isPressed(16390))
                    {
                        GameMain.gameState = GameMain.lastScene;
                        
                        // In this state the comparison is with length - 1, index 9, and lastScene
                        // has already been set above, before the branch.
                        if (selectedIndex == itemDescriptions.length - 1)
                        {
                            Palette.finishBattle(true);
                            Game.setScene(-2);
                        }
                        else if (selectedIndex == 16)
                        {
                            GameMain.stageIndex = 0;
                            Game.reloadStage();
                            GameMain.gameState = GameMain.lastScene;
                            
                        }
                    }
                    break;
                }
            case 3:
                {
                    if (!dirty)
                    {
                        dirty = true;
                    }
                    
                    // Each index applies its effect once, because state moves to 4 at the end of
                    // this same pass.
                    switch (selectedIndex)
                    {
                        case 0:
                            Palette.money += 10000;
                            break;
                            
                        case 1:
                            // Only levels below 98 are raised, so a bought level-up stops at 98 on
                            // this path.
                            if (Palette.teams[0][0].getStat(0) < 98)
                            {
                                Palette.teams[0][0].addStat(0, 1);
                                currentLevel = Palette.teams[0][0].values[0];
                                pendingSlot = Palette.teams[0][0].skillForLevel(currentLevel);
                                
                                if (pendingSlot >= 0)
                                {
                                    Palette.teams[0][0].learnSkill(pendingSlot);
                                }
                                
                                Palette.teams[0][0].recalc(false, true);
                            }
                            break;
                            
                        case 2:
                            GameMain.moneyMultiplier = 3;
                            break;
                            
                        case 3:
                            GameMain.expMultiplier = 2;
                            break;
                            
                        case 4:
                            Palette.levelCapRemoved = true;
                            // Removing the cap sets maxLevel to 98, while the level checks in
                            // states 0 and 2 switch to a limit of 99 once levelCapRemoved is true.
                            Palette.maxLevel = 98;
                            Palette.capReached = false;
                            break;
                        
                        case 5:
                            GameMain.noEncounter = true;
                            break;
                            
                        case 6:
                            Palette.money += 10000;
                            break;
                            
                        case 7:
                            System.out.println("join");
                            
                            GameMain.soundLevel = 1;
                            
                            Palette palette;
                            
                            // Reuses the sprite that spawn(2) returns. When it returns null, a new
                            // one is made with placementIndex 2.
                            if ((palette = (Palette) Palette.spawn(2)) == null)
                            {
                                palette = (Palette) Sprite.create(2, 0, 5, 5);
                                palette.placementIndex = 2;
                            }
                            
                            palette.setKind(0);
                            palette.setPrice(Palette.prices[1]);
                            palette.recalc(false, true);
                            // unlocked[5] is written to the "sms" record by saveRecords along with
                            // the other flags.
                            unlocked[5] = true;
                            break;
                            
                        case 8:
                            Palette.resetAll();
                            break;
                            
                        case 9:
                            Palette sprite = (Palette) Sprite.create(0, 0, 5, 5);
                            
                            if (sprite != null)
                            {
                                sprite.release();
                            }
                            break;
                            
                        case 10:
                            GameMain.saveRequested = true;
                            GameMain.saveTimes[GameMain.currentSlot] = GameMain.currentTimestamp();
                            // The other two slots are found modulo 3: with currentSlot 2 they are
                            // 0 and 1, and both get "a", while the current slot gets the current
                            // timestamp.
                            GameMain.saveTimes[(GameMain.currentSlot + 1) % 3] = "a";
                            GameMain.saveTimes[(GameMain.currentSlot + 2) % 3] = "a";
                            GameMain.saveTimeRecord();
                            // The current slot's game data, flags and person state are then saved,
                            // in that order.
                            Palette.saveGame(GameMain.saveSlots[GameMain.currentSlot], 2);
                            Palette.saveFlags(GameMain.saveSlots[GameMain.currentSlot]);
                            GameMain.savePersonState(GameMain.saveSlots[GameMain.currentSlot]);
                            break;
                    }
                    
                    // Index 1 saves the current game slot instead of the "sms" record. Every other
                    // index, including those with no effect in the switch, rewrites the record.
                    if (selectedIndex != 1)
                    {
                        saveRecords();
                    }
                    else
                    {
                        Palette.saveGame(GameMain.saveSlots[GameMain.currentSlot], 2);
                    }
                    
                    state = 4;
                    break;
                }
            case 4:
                {
                    if (GameCanvas.isPressed(16389))
                    {
                        System.out.println("smsIndex: " + selectedIndex);
                        GameMain.gameState = GameMain.lastScene;
                    }
                    
                    break;
                }
        }
    }

    public static void paint(Graphics g)
    {
        // The whole screen is cleared to black on every paint, and text is drawn in white unless a
        // case changes the colour.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffffff);
        
        switch (state)
        {
            case 0:
                {
                    int dy = 0;
                    // Prompts are wrapped one character at a time on a fixed grid sized by a CJK
                    // glyph. With a 176-pixel screen and 12-pixel glyphs, maxCols is (176-4)/12 =
                    // 14, so character 14 starts the second row at x 2.
                    int charHeight = GameCanvas.font.getHeight() + 1;
                    int charWidth = GameCanvas.font.charWidth('情');
                    int maxCols = (GameCanvas.screenWidth - 4) / charWidth;
                    
                    String content = null;
                    
                    if (selectedIndex > 9)
                    {
                        content = extraDescriptions[selectedIndex - 10];
                    }
                    else
                    {
                        content = itemDescriptions[selectedIndex];
                    }
                    
                    // Reaching the limit sets capReached here in paint. With the cap removed, the
                    // level is also clamped to 99.
                    if (selectedIndex == 1)
                    {
                        if (!Palette.levelCapRemoved)
                        {
                            if (Palette.teams[0][0].values[0] == Palette.maxLevel)
                            {
                                Palette.capReached = true;
                            }
                        }
                        else if (Palette.teams[0][0].values[0] >= 99)
                        {
                            Palette.capReached = true;
                            Palette.teams[0][0].values[0] = 99;
                        }
                    }
                    
                    // While capReached is set, the level prompt is replaced by a level-limit
                    // message with only a back label, and paint returns before drawing the send
                    // label.
                    if (Palette.capReached && selectedIndex == 1)
                    {
                        String errMsg = "对不起您已经到达等级上限无法购买等级，请点击返回键返回菜单界面。";
                        
                        for (int i = 0; i < errMsg.length(); ++i)
                        {
                            // A new row starts after every maxCols characters, and i == 0 is
                            // excluded so the first character stays on row 0.
                            if ((i % maxCols) == 0 && i != 0)
                            {
                                ++dy;
                            }
                            
                            // Anchor 0x14 is TOP|LEFT, so each glyph's top-left corner sits on its
                            // grid point.
                            g.drawChar(errMsg.charAt(i), 2 + i % maxCols * charWidth, 5 + dy * charHeight, 0x14);
                        }
                    
                        g.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                        
                        return;
                    }
                    
                    for (int i = 0; i < content.length(); ++i)
                    {
                        if ((i % maxCols) == 0 && i != 0)
                        {
                            ++dy;
                        }
                        
                        g.drawChar(content.charAt(i), 2 + i % maxCols * charWidth, 5 + dy * charHeight, 0x14);
                    }
                    
                    // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the send and cancel
                    // labels in the two bottom corners.
                    g.drawString("发送", 0, GameCanvas.screenHeight, 36);
                    g.drawString("取消", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                    break;
                }
            case 1:
                // 0x21 is BOTTOM|HCENTER, so the text sits just above the horizontal centre line
                // of the screen.
                g.drawString("发送中.....", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0x21);
                break;
            case 2:
                g.drawString("发送失败!请重试!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0x21);
                g.drawString("重试", 0, GameCanvas.screenHeight, 36);
                g.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                break;
            case 3:
                // State 3 lasts a single update pass, so only the cleared background can show.
                break;
            case 4:
                g.setColor(0xffffff);
                g.drawString("购买成功!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0x21);
                g.drawString("确定键继续游戏!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 25, 0x21);
                g.drawString("继续", 0, GameCanvas.screenHeight, 36);
                // The save reminder is drawn in red below the success text.
                g.setColor(0xff0000);
                g.drawString("请及时保存游戏!", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 50, 0x21);
                break;
        }
    }

    static
    {
        int[] values = {2, 4, 4, 4, 5, 5, 2, 5, 5, 5, 5, 1, 5, 1, 5, 5, 3, 5};
    }
    
    /**
     * 21 flags, all true by default, that saveRecords writes and reset reads back in index order.
     */
    public static boolean[] unlocked = {
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true, true, true, true, true,
        true
    };
    
    protected static void saveRecords()
    {
        try
        {
            // Opening with create set to true makes the store if it does not exist yet.
            RecordStore rs = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            try
            {
                // Record layout, which reset must read in the same order: one byte for each
                // multiplier (low 8 bits only), two booleans, the sound byte, maxLevel as 4 bytes,
                // 21 unlocked booleans and money as 4 bytes, 34 bytes in all.
                dos.write(GameMain.expMultiplier);
                dos.write(GameMain.moneyMultiplier);
                dos.writeBoolean(Palette.levelCapRemoved);
                dos.writeBoolean(GameMain.noEncounter);
                dos.writeByte(GameMain.soundLevel);
                dos.writeInt(Palette.maxLevel);
                for (int i = 0; i < unlocked.length; ++i)
                {
                    dos.writeBoolean(unlocked[i]);
                }
                dos.writeInt(Palette.money);
                
                System.out.println("CAI.money save: " + Palette.money);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
            
            byte[] record = baos.toByteArray();
            
            // The first record added to a new store gets id 1, so later saves overwrite record 1
            // in place.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(record, 0, record.length);
            }
            else
            {
                rs.setRecord(1, record, 0, record.length);
            }
            
            rs.closeRecordStore();
        }
        catch (RecordStoreFullException ex)
        {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (RecordStoreException ex) {}
            
        System.out.println("save is end");
    }
    
    /**
     * Loads the purchase record into the same fields saveRecords writes. An empty store returns at
     * once and leaves every field as it was.
     */
    protected static void reset()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("sms", true);
            
            if (rs.getNumRecords() == 0)
            {
                return;
            }
            
            try
            {
                byte[] record = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                // read returns the byte as 0 to 255, which matches the low 8 bits written by
                // write.
                GameMain.expMultiplier = dis.read();
                GameMain.moneyMultiplier = dis.read();
                Palette.levelCapRemoved = dis.readBoolean();
                GameMain.noEncounter = dis.readBoolean();
                GameMain.soundLevel = dis.readByte();
                Palette.maxLevel = dis.readInt();
                for (int i = 0; i < unlocked.length; ++i)
                {
                    unlocked[i] = dis.readBoolean();
                }
                Palette.money = dis.readInt();
                
                System.out.println("CAI.money load: " + Palette.money);
            }
            catch (Exception e) {}
            
            rs.closeRecordStore();
        }
        catch (RecordStoreFullException ex)
        {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException rse)
        {
            rse.printStackTrace();
        }
        catch (RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }

}
