/*
 * Simulates one ball in 16.16 fixed point by position-based integration: speed is not stored
 * between frames but read as the gap between pos and prevPos, while velX, velY and velZ hold
 * one-frame impulses that update adds and then clears. Callers place the ball with setPos, push it
 * through setVelocity, setPower, bounce, setFloor, setSaveLine and stop, then call update once per
 * frame. update applies gravity, damping and the floor rebound, picks a squash frame and positions
 * a sprite, so draw and drawOverlay show the state from the last update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * bouncing ball, positions and velocities in 16.16 fixed point
 */
		   
public final class Ball extends GameCore
{
	
	// for positioning
	public int posX;
	public int posY;
	public int posZ;
	
	public int prevPosX;
	public int prevPosY;
	public int prevPosZ;
	
	public int velX;
	public int velY;
	public int velZ;
	
	/**
	 * Floor height on the Z axis, 3 pixels in 16.16; update snaps posZ back here whenever it sinks
	 * below.
	 */
	private int floorY = 3 * 0x10000;

	/**
	 * Index 0 uses 6x6 frames and index 1 uses 10x10 frames; spriteIndex picks which one is
	 * positioned and painted.
	 */
	private Sprite sprites[] = {null, null};

	/**
	 * Static, so every Ball shares these images and each new Ball loads them again.
	 */
	public static Image ballImage, ballLargeImage;
	
	/**
	 * Integer parts stay within 0..4 and pick a column (X) and row (Y) of the 5x5 frame grid.
	 */
	public int squashX;
	public int squashY;
	
	private int spriteIndex;
	
	public Ball() throws Exception
	{

		try
		{
			ballImage = Image.createImage("/ball2.png");
			ballLargeImage = Image.createImage("/ball3.png");
		}
		catch(Exception e)
		{
			// A load failure is only printed; the sprites are then built from whatever the image
			// fields hold.
			e.printStackTrace();
			
		}
		
		
		
		sprites[0] = new Sprite(ballImage, 6, 6);
		sprites[1] = new Sprite(ballLargeImage, 10, 10);
		
		// Reference pixels at the frame centres, so setRefPixelPosition places the middle of the
		// ball.
		sprites[0].defineReferencePixel(3, 3);
		sprites[1].defineReferencePixel(5, 5);
		
		spriteIndex = 0;
	}
	
	public final void setPos(final int newX,
							 final int newY)
	{
		posX = (newX) * 0x10000;
		// Y is an offset from the screen bottom, so on-screen values are zero or negative: with
		// height 160 and newY 100, posY is -60 pixels, and draw adds screenH back.
		posY = -(getScreenHeight() - newY) * 0x10000;
		posZ = 4 * 0x10000;
		
		// prev equal to pos means no implicit speed, so the ball starts at rest in X and Y; Z
		// starts one pixel above floorY and drops under gravity.
		prevPosX = (newX) * 0x10000;
		prevPosY = -(getScreenHeight() - newY)  * 0x10000;
		prevPosZ = 4 * 0x10000;
		
		velX = 0;
		velY = 0;
		
	}
	
	/**
	 * Adds to the pending impulse, which the next update applies once and clears.
	 */
	public final void setVelocity(final int addX, final int addY)
	{
		velX += addX;
		velY += addY;
	}	
	
	public final void setPower(final int addZ)
	{
		velZ += addZ;
	}	
	
	/**
	 * Per-frame step in 16.16, taken from the position gap rather than from velX.
	 */
	public final int getSpeedX()
	{
		return (posX - prevPosX);
	}
	
	public final int getSpeedY()
	{
		return (posY - prevPosY);
	}

	public final int getSpeedZ()
	{
		return (posZ - prevPosZ);
	}
	
		
	public final void update()
	{
		final int lastX = posX;
		final int lastY = posY;
		final int lastZ = posZ;
		
		// gravity
		velZ -= 0x1c28;
			
		// New position is current plus last step plus impulse.
		posX += posX - prevPosX + velX;
		posY += posY - prevPosY + velY;
		posZ += posZ - prevPosZ + velZ;
		velX = velY = velZ = 0;

		// Just under 1.0 in 16.16; prevPos is rewritten one damped step behind pos, so the next
		// implicit speed shrinks slightly each frame.
		final int damping = 0xff9c;
		final int stepX = fixedMul(posX - lastX, damping);
		final int stepY = fixedMul(posY - lastY, damping);
		final int stepZ = fixedMul(posZ - lastZ, damping);		
		prevPosX = posX - stepX; 
		prevPosY = posY - stepY;
		prevPosZ = posZ - stepZ;		
		
		// land on floor
		if (((posZ - floorY) >> 16) < 0)
		{
			final int diffZ = posZ - prevPosZ;
			final int diffY = posY - prevPosY;
			final int diffX = posX - prevPosX;
						
			final int rebound = 0x9999; 
			final int reboundZ = fixedMul(diffZ, rebound);
			final int frictionY = fixedMul(diffY, 0xfd70);
			final int frictionX = fixedMul(diffX, 0xfd70);
			
			posZ = floorY;
			
			// diffZ is negative while falling, so prevPos ends up below the floor and the next
			// step points up at about 0.6 of the fall; falling 2 px per frame leaves about 1.2 px
			// upward. X and Y keep about 0.99 of their step.
			prevPosZ = posZ + reboundZ;
			prevPosX = posX - frictionX;
			prevPosY = posY - frictionY;
		}
		
		final int rx = posX >> 16;
		final int ry = posY >> 16;
		final int rz = posZ >> 16;
		final int groundZ = (screenH - rz );

		
		// Half of each X step rolls the squash counter; rightward motion wraps past 4 to 0 and
		// leftward below 0 back to 4.
		if (prevPosX < posX)
		{ 
			squashX += (posX - prevPosX)/2;
			
			if ((squashX >> 16) > 4)
				squashX = 0;
		}
		else 
		if (prevPosX > posX)
		{
			squashX += (posX - prevPosX)/2;
			
			if ((squashX >> 16) < 0)
				squashX = 4 * 0x10000;
			
			
		}

		if (prevPosY < posY)
		{ 
			squashY += (posY - prevPosY)/2;
			
			if ((squashY >> 16) > 4)
				squashY = 0;
		}
		else 
		if (prevPosY > posY)
		{
			squashY += (posY - prevPosY)/2;
			
			if ((squashY >> 16) < 0 )
				squashY = 4 * 0x10000;			
		}

		
		// squashX integer 2 and squashY integer 3 give frame 17; any value outside 0..24 falls
		// back to frame 0.
		int frame = (squashX >> 16) + (squashY >> 16) * 5;
		if ((frame < 0) ||
			(frame  > 24))
			frame = 0 ;
		
		
		spriteIndex = 0;
			
		// Above 12 pixels of height the larger sprite is used.
		if (posZ >> 16 > 12)
		{
			spriteIndex = 1;
		
		}
		
		// Height lifts the sprite: screen y is ry plus screenH minus rz.
		sprites[spriteIndex].setRefPixelPosition(rx, ry + groundZ);		
		sprites[spriteIndex].setFrame(frame);
	}
	
	public final void setFloor(final int lineY)
	{
		final int dy = posY - prevPosY;
		// X is clamped to goalLeft..goalLeft+goalWidth, 48..127 with the defaults. Both prev
		// positions are reset, so the only Y motion left is the impulse of -dy/20.
		posY = lineY * 0x10000 - (screenH * 0x10000);
		
		if ((posX >> 16) < goalLeft)
			posX = goalLeft * 0x10000;
		else
		if ((posX>> 16) > goalLeft + goalWidth)
			posX = (goalLeft + goalWidth) * 0x10000;

		prevPosX = posX;
		
		
		prevPosY = posY;
		velY = -(dy /20);
	}
	
	public final void setSaveLine(final int lineY)
	{
		// Like setFloor without the X clamp; the Y impulse is a reversed sixth of the old step,
		// forced non-negative, so dy of -12 px and dy of 12 px both give velY of 2 px.
		final int dy = posY - prevPosY;
		posY = lineY * 0x10000 - (screenH * 0x10000);
		prevPosY = posY;
		 
		velY = -(dy /6);

		if (velY <= 0)
		{
			velY = Math.abs(velY);
		}

		final int dx = posX - prevPosX;
		// X drops back one step while prev stays one step behind, keeping the X speed but undoing
		// this frame's X progress.
		posX -= dx;
		prevPosX = posX - dx;
	}
	
	public final void stop()
	{
		// Clears the implicit Y speed and replaces it with a reversed sixth as a one-frame
		// impulse.
		final int dy = posY - prevPosY;
		
		prevPosY = posY;
		
		velY = -(dy /6);

		final int dx = posX - prevPosX;
		posX -= dx;
		prevPosX = posX - dx;
	}
	
	/**
	 * Codes not listed leave the ball untouched; in the Y branches pos moves back half a step and
	 * prev sits half a step past it, so a 4 px fall becomes 2 px the other way.
	 */
	public final void bounce(final int action)
	{
		if ((action == 2) ||
			(action == 5) ||
			(action == 13) ||
			(action == 11) ||
			(action == 14)
			)
		{
			
			final int dy = posY - prevPosY;
			posY -= (dy / 2);
			prevPosY = posY + (dy / 2);
		}
		else
		if ((action == 1) ||
			(action == 4))
		{
			
			final int dy = posY - prevPosY;
			posY -= (dy / 2);
			prevPosY = posY + (dy / 2);
			
			velX = (dy / 2);
			
		}
		else
		if ((action == 3) ||
			(action == 6)		
		)
		{
			
			final int dy = posY - prevPosY;
			posY -= (dy / 2);
			prevPosY = posY + (dy / 2);
			
			velX = -(dy / 2);
			
		}
		else
		if (action == 10)
				{
					// Assigns rather than adds, replacing any pending X impulse.
					velX = -58982;
				}
				else
				if (action == 12)
				{
						velX = 58982;
				}
		else
		if (action == 15)
		{
			velZ = -58982;

		}
		
		
	}
	
	public final void draw(Graphics g)
	{		
		
		g.setColor(0x133913);
		// Flat shadow at the ground point, ignoring Z; the 6x6 disc is centred in X and sits just
		// above the Y position.
		g.fillArc((posX >> 16) - 3,
				  screenH + (posY >> 16) - 6,
				  6,
				  6,
				  0, 360);
	}
	
	
	
	public final void drawOverlay(javax.microedition.lcdui.Graphics g)
	{
		// Paints the sprite that the last update selected and positioned.
		sprites[spriteIndex].paint(g);
	}
}
