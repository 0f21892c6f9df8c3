/*
 * Draws one cell of a sprite grid. It takes the cell's type code and slot from the base
 * SpriteLayer and passes the slot to the game canvas's background layer for type 0 or its NPC
 * layer for type 1. Any other type draws nothing.
 */
import javax.microedition.lcdui.Graphics;

import app.resource.SpriteLayer;

public class SpriteRenderer extends SpriteLayer
{
    /**
     * Owner of the layers and flags that paintCell reads on every call.
     */
    private GameCanvas world;

    public SpriteRenderer(int rows, int columns, int spriteWidth, int spriteHeight, GameCanvas world)
    {
        super(rows, columns, spriteWidth, spriteHeight);
        
        this.world = world;
    }

    /**
     * Nothing is drawn while the script layer's sceneRunning is set, during the boss intro, or in
     * scene state 101.
     */
    public void paintCell(Graphics g, int row, int column)
    {
        if (world.scriptLayer.sceneRunning || world.bossIntro || world.sceneState == 101)
        {
            return;
        }
       
        byte spriteControllerID = getTypeCode(row, column); 
        short spriteControllerIndex = getSlot(row, column); 
        
        try
        {
            // The slot indexes into the chosen layer, so the same slot number means a different
            // sprite for each type code.
            switch (spriteControllerID)
            {
                case 0:
                    
                    // A failed draw is logged with the sprite's name and type, and the call
                    // returns normally instead of throwing.
                    try
                    {                   
                        world.backLayer.drawKindOverlay(g, spriteControllerIndex);
                    }
                    catch (Exception ex2)
                    {                        
                        System.out.println("draw back error " + world.backLayer.getName(spriteControllerIndex) + "  " +  world.backLayer.getSpriteType(spriteControllerIndex));
                    }
                    
                    break;

                case 1:                 
                    
                     try
                     {
                        world.npcLayer.paintSprite(g, spriteControllerIndex);
                     }
                     catch (Exception ex2)
                     {                        
                         System.out.println("draw npc error " + world.npcLayer.getName(spriteControllerIndex) + " SpriteControllerIndex:" + spriteControllerIndex +  " Type:" + world.npcLayer.getSpriteType(spriteControllerIndex) + " X:" +  world.npcLayer.getX(spriteControllerIndex) + " Y:" + world.npcLayer.getY(spriteControllerIndex));
                     }
                      
                     break;
            }
            
        }
        catch (Exception ex)
        {
            // Reached when building an inner log message itself throws; it reports the NPC layer's
            // capacity alongside the indices.
            System.out.println("SpriteControllerID : " + spriteControllerID + "  SpriteControllerIndex : " + spriteControllerIndex + " Count:" + world.npcLayer.getCapacity());
            System.out.println("ID : " + world.npcLayer.getSpriteType(spriteControllerIndex));
        } 
    }
}
