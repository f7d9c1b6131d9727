/*
 * Runs an arena shooter as a Processing sketch. The player stays within 80 px of the screen
 * center, aims with the mouse and fires bullets at a ring of 30 spring nodes, which reshape the
 * fan of triangles drawn around the player. Each frame, draw() updates the player, bullets, nodes
 * and enemies when the game is not over, then draws everything in layers and advances effects,
 * score and title state. When ResetNodes runs, it marks enemies lying inside the fan as hit, and
 * CleanUpDudes applies each one's type effect and removes it. Bullets, enemies and effects live in
 * fixed arrays with a count field, and removal swaps the last entry in. setup must call ResetGame
 * before the first draw, because draw reads player and nodes.
 */
import krister.Ess.AudioChannel;
import krister.Ess.Ess;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class conformityJam2 extends PApplet {

/**
 * A mutable float vector. The VectorAdd, VectorSub and VectorScale helpers return new instances,
 * while Normalize changes this one in place.
 */
class Vector2D {
    
    public float x;
    public float y;

    public Vector2D() {
        x = 0;
        y = 0;
    }
    
    public Vector2D(float nx, float ny) {
        x = nx;
        y = ny;
    }
    
    /**
     * Takes the square root of the vector's dot product with itself, so (3,4) gives 5.
     */
    public float Length() {
        return sqrt(Dot(this, this));
    }
    
    /**
     * Maps (x,y) to (-y,x), a quarter turn that keeps the length; (1,0) becomes (0,1).
     */
    public Vector2D Perp() {
        return new Vector2D( -y, x);
    }
    
    /**
     * A zero vector stays (0,0) instead of dividing by zero. For example, Player.Update with no
     * movement keys held ends up with zero velocity.
     */
    public void Normalize() {
        float len = Length();
        if (len != 0) {
            x /= len;
            y /= len;
        } else {
            this.x = 0;
            this.y = 0;
        }
    }
}

/**
 * Each Update moves pos by vel and lowers life by 4 from 255. Draw uses life as alpha, and
 * CleanEffects drops the effect once life falls below 0, which takes 64 updates.
 */
public abstract class Effect {

    public Vector2D pos;
    public Vector2D vel;
    public int Color;
    public float life;
    
    public void Update() {
         pos = VectorAdd(pos, vel);
         life -= 4;
    }
    
    public abstract void Draw();
    
    public Effect(float x, float y, int col) {
        life = 255;
        pos = new Vector2D(x, y);
        vel = new Vector2D(0,0);
        Color = col;
    }
}

/**
 * Stays in place and fades twice as fast as the base class: 255 - 8*32 = -1, so it lasts 32
 * frames.
 */
class EffectWave extends Effect {

    public EffectWave(float x, float y, int col) {
        super(x,y,col);
    }
    
    public void Update() {
        life -= 8;
    }
    
    /**
     * Four concentric rings grow as life falls. At life 55, the outer ring (i=3) is 3*200*0.15 =
     * 90 px across, and the i=0 ring has zero size.
     */
    public void Draw() {
        noFill();
        strokeWeight(1);
        stroke(Color, life);
        for (int i = 0; i < 4; i++) {
            float r = i * (255 - life) * 0.15f;
            ellipse(pos.x, pos.y, r, r);
        }
    }
}

/**
 * Floating label that rises 0.75 px per frame while fading.
 */
class EffectText extends Effect {
    
    public String effectStr;

    public EffectText(String nEffectStr, float x, float y, int col) {
    
        super(x,y,col);
    
        vel.y = -0.75f;
    
        effectStr = nEffectStr;
    }
    
    public void Draw() {
    
        // Uses conformfont, so fonts must be loaded before any text effect exists.
        fill(Color, life);
        textFont(conformfont,16);
        text(effectStr, pos.x, pos.y);
    }
};

class Player {

    /**
     * maxSnap is the number of frames the net stays shaped before ResetNodes fires. maxE is the
     * energy pool that node hits spend. negbullet picks the bullet colour, and
     * ConformityNode.HitCheck tests that colour.
     */
    public float maxSnap = 100;
    public int maxE = 1000;
    public boolean negbullet = false;

    public int life;
    
    public boolean firing = false;

    public Vector2D pos;
    public Vector2D vel;
    
    public Vector2D perp;
    public Vector2D dir;
    
    /**
     * dv and dp hold the vertical and horizontal key inputs, each -1, 0 or 1, set by keyPressed
     * and keyReleased.
     */
    public float fireTimer = 0;
    public float dv = 0;
    public float dp = 0;
    
    /**
     * -1 means no countdown; otherwise it holds the frames left until ResetNodes.
     */
    public float snapTime;
    
    /**
     * When the target equals pos, dir normalizes to (0,0) and the aim arrow collapses.
     */
    public void AimAt(float x, float y) {
        dir = new Vector2D(x - pos.x, y - pos.y);
        dir.Normalize();
        perp = dir.Perp();
        
    }
    
    public Player(float x, float y) {
        dir = new Vector2D(0,1);
        pos = new Vector2D(x, y);
        vel = new Vector2D(0, 0);
        perp = dir.Perp();
        
        life = 100;
        
        snapTime = -1;
    }
    
    public void Update() {
        
        // dv is negated because screen y grows downward, so W (dv=1) moves up. Normalizing and
        // then scaling by 3 keeps diagonal speed at 3 px: input (1,1) becomes about (2.12, 2.12).
        vel.x = dp;
        vel.y = -dv;
        vel.Normalize();
        vel = VectorScale(vel, 3);
        pos = VectorAdd(pos, vel);
    
        Vector2D center = new Vector2D(width / 2, height / 2);
    
        Vector2D toCenter = VectorSub(pos, center);
    
        // Positions more than 80 px from the center are pulled back onto the 80 px circle along
        // the same direction; 100 px to the right becomes 80 px to the right.
        if (Dot(toCenter, toCenter) > 80 * 80) {
            pos = VectorSub(pos, center);
            pos.Normalize();
            pos = VectorAdd(center, VectorScale(pos, 80));
        }
    
        
        // Setting fireTimer to 5 and decrementing it every frame allows at most one bullet per 5
        // frames, each travelling 5 px per frame along dir. The click sound is restarted only when
        // its state is not 2.
        if (fireTimer <= 0 && firing) {
            fireTimer = 5;
            if(click.state != 2) {
               click.play();
            }
            
            AddBullet(pos.x, pos.y, dir.x * 5, dir.y * 5, negbullet);
        }
        
        // The countdown is started by the first node hit in ConformityNode.HitCheck; ResetNodes
        // also sets it back to -1.
        if(snapTime > -1) {
            snapTime -= 1;
            if(snapTime <= 0) {
                ResetNodes();
                snapTime = -1;
            }
        }
        
        fireTimer--;
    }
    
    public void Draw() {
        stroke(0);
        strokeWeight(2);
        fill(128,255,128);
        ellipse(pos.x, pos.y, 20, 20);
        fill(255, 128, 128);
        ellipse(pos.x, pos.y, 10, 10);
    
        dir.Perp();
        
        // side is perp scaled to 5 and doubled in the lines, so the two arrow lines run from
        // points 10 px to either side of the center to a tip 15 px along dir.
        Vector2D side = VectorScale(perp,5);
        
        stroke(0);
        strokeWeight(2);
        line(pos.x+side.x*2, pos.y+side.y*2, pos.x + dir.x*15, pos.y + dir.y*15);
        line(pos.x-side.x*2, pos.y-side.y*2, pos.x + dir.x*15, pos.y + dir.y*15);
        strokeWeight(1);
    }
};

class Bullet {
    public Vector2D pos;
    public Vector2D vel;
    public float radius;
    public int Color;

    public Bullet(float x, float y, float nvx, float nvy, int col) {
        pos = new Vector2D(x,y);
        vel = new Vector2D(nvx, nvy);
        Color = col;
        radius = 1;
    }
    
    public void Update() {
        pos = VectorAdd(pos, vel);
        // Radius is the distance to the player divided by 8, so bullets swell as they fly out: at
        // 80 px the radius is 10. BulletHitCheck uses this same value.
        radius = VectorSub(player.pos, pos).Length() / 8.0f;
    }
    
    public void Draw() {
        noStroke();
        
        fill(Color);
        ellipse(pos.x,pos.y,radius,radius);
    
    }
    
    /**
     * Draws a white dot of half size on top of the body; DrawBullets does this in a separate pass.
     */
    public void DrawHighlight() {
        fill(255);
        ellipse(pos.x,pos.y,radius-radius/2.0f,radius-radius/2.0f);
        
    }
};

/**
 * Enemy. type selects the sprite column and the effect applied on capture. zone is true while the
 * point lies inside the player's fan, and hit marks it for CleanUpDudes.
 */
class movingPoint {
   Vector2D pos;
   Vector2D vel;
   boolean hit;
   int type;
   boolean zone;
   
   int moveMode;
   
   float pulse;
   float pulsev;
   
   public void Update() {
               
       // pulse bounces between 0 and 1 in steps of 0.01, about 100 frames each way, and shrinks
       // the sprite by up to 10 px.
       pulse += pulsev;
       if(pulse >= 1 || pulse <= 0) {
           pulsev = -pulsev;
       }
       
       float r = 0;
       Vector2D center = new Vector2D(width / 2, height/2);
       
       // In orbit mode, the velocity is 2 px perpendicular to the line to the center, and r keeps
       // the squared radius from before the step. After the move, pos is projected back to
       // distance sqrt(r) so the tangent steps do not carry it outward.
       if(moveMode == MOVEORBIT) {
            Vector2D v = VectorSub(center, pos);
            r = Dot(v,v);
            vel = v.Perp();
            vel.Normalize();
            vel = VectorScale(vel, 2);
       }
       
       pos = VectorAdd(pos, vel);
       
       
       if(moveMode == MOVEORBIT) {
        Vector2D v = VectorSub(center, pos);
       
        v.Normalize();
        pos = VectorSub(center, VectorScale(sqrt(r),v));
    }
       
       Vector2D toCenter = VectorSub(center, pos);
       // Within 125 px of the center, which is the same radius ValidPlacement refuses, the
       // velocity is reset to point away from the player. Random mode scales each axis by a random
       // factor in 0..1.
       if (Dot(toCenter, toCenter) < 125 * 125) {
           Vector2D toPlayer = VectorSub(player.pos,pos);
           toPlayer.Normalize();
           
           if(moveMode == MOVERANDOM) {
               vel.x = -toPlayer.x * random(0,1);
               vel.y = -toPlayer.y * random(0,1);
           } else {
        
               vel.x = -toPlayer.x;
               vel.y = -toPlayer.y;
           }
       }
       
       // Flips a velocity component once the point is off screen; position is not clamped, so it
       // drifts back over the following frames.
       if (pos.x > width || pos.x < 0) {
           vel.x = -vel.x;
       }
       
       if (pos.y > height || pos.y < 0) {
           vel.y = -vel.y;
       }
   }
   
   public void Draw() {
       // The sprite sheet has 64 px per type, and the right 32 px half is used while the point is
       // in the zone.
       int xoff = type * 64;
       if(zone) {
           xoff += 32;
       }
    
       image(dots, pos.x-16, pos.y-16, 32 - (pulse * 10), 32 - (pulse * 10), xoff, 0, xoff + 32, 32);
   }
   
   //find out who is in my zone
   public void HitCheck() {
       
       // Tests the point against each fan triangle (node i, node i+1, player) and then the closing
       // triangle from the last node to the first; any match sets zone. hit is cleared every tick,
       // so only ResetNodes sets it, and that method consumes it at once through CleanUpDudes.
       zone = false;
       hit = false;
       
       for(int i = 0; i < nodes.length - 1; i++) {
             if(PointInTriangle(pos, nodes[i].pos, nodes[i+1].pos, player.pos)) {
                 zone = true;
             }
       }
       
       if(PointInTriangle(pos, nodes[nodes.length - 1].pos, nodes[0].pos, player.pos)) {
             zone = true;
       }
       
   }
   
   public movingPoint(float nx, float ny, float nvx, float nvy, int ntype, int nmoveMode) {
       moveMode = nmoveMode;
       pulse = 0;
       pulsev = 0.01f;
       
       hit = false;
       zone = false;
    
       type = ntype;
       
       pos = new Vector2D(nx,ny);
       vel = new Vector2D(nvx,nvy);
   }
};

/**
 * A damped spring along a fixed ray from the player. x is the distance along dir, r is the rest
 * length it springs toward, and o is the base rest length of 50. eCost counts the energy units
 * this node has taken from player.maxE.
 */
class ConformityNode {

    public Vector2D pos;
    public Vector2D opos;
    
    public Vector2D dir;
    
    public float radius;
    
    public float v; //velocity
    public float kd; //spring damping factor
    public float ks; //spring stiffness
    
    public float a; //acceleration
    
    public float r; //current rest length
    public float o; //rest length
    
    public int eCost; //energy cost
    
    public float x; //position
    
    public boolean conforming;
    
    public void Draw() {
        stroke(0);
        strokeWeight(2);
        noFill();
        ellipse(pos.x, pos.y, radius, radius);
        strokeWeight(1);
        stroke(128);
        line(pos.x, pos.y, player.pos.x, player.pos.y);
        
        stroke(0);
        if(conforming) {
            fill(0,255,0);
        } else {
            fill(255,0,0);
        }
        ellipse(pos.x, pos.y, radius/2, radius/2);
    }
    
    /**
     * Returns this node's spent energy to the player's pool and restores the base rest length; x
     * eases back over the following frames.
     */
    public void Reset() {
        player.maxE += eCost;
        eCost = 0;
        r = o;
    }
    
    public void Update() {
        conforming = false;
        
        // The node counts as conforming while its rest length is within 0.25 of the base, and Draw
        // then fills it green.
        if(abs(r-o) <= 0.25f) {
            conforming = true;
        }
        
        // Radius shrinks 1 px per frame toward 16 after hits have grown it, and stays within
        // 16..20.
        radius -= 1;
        radius = constrain(radius, 16, 20);
        
        // Spring step: with x=50 and r=54, a = -0.05*(50-54) = 0.2, and v becomes 0.92*(0+0.2) =
        // 0.184 on the first frame. x never goes below 50.
        a = -ks*(x - r);
        v = kd*(v+a);
        x += v;
        x = max(x, 50);
        
        dir.Perp();
        
        // opos keeps the previous frame's position, which DrawLinks uses as curve points.
        opos.x = pos.x;
        opos.y = pos.y;
        
        // The node is re-placed from the player's current position each frame, so the whole ring
        // follows the player; dir is set only in the constructor.
        pos.x = player.pos.x + x*dir.x;
        pos.y = player.pos.y + x*dir.y;
        
    }
    
    //check for a hit and modify parameters
    public void HitCheck() {
        // hit is the index of the overlapping bullet, or -1 if none.
        int hit = BulletHitCheck(this.pos, radius);
        
        if(hit > -1) {
            // The first hit starts the net countdown at maxSnap frames; later hits do not extend
            // it.
            if(player.snapTime < 0) {
                player.snapTime = player.maxSnap;
            }
            // The negative bullet colour from AddBullet restores this node and pulls it in by 15.
            // Any other bullet spends one energy unit to raise the rest length by 4 and pushes the
            // node out by 15; when maxE is 0, only the push applies. The bullet stays in the
            // array, so it keeps hitting on each frame it overlaps.
            if(bulletArray[hit].Color == color(255,255,200)) {
                radius += 1;
                
                
                player.maxE += eCost;
                eCost = 0;
                r = o;
                
                x-=15;
            } else {
                radius += 1;
                if(player.maxE > 0) {
                    r += 4;
                    player.maxE--;
                    eCost++;
                }
                x+=15;
            }
        }
    }
    
    /**
     * dir points from the player's position at construction to this point, so player must exist
     * first. ResetGame places nodes 200 px out, but x starts at 50, so the first Update moves them
     * to 50 px.
     */
    public ConformityNode(float px, float py) {
        eCost = 0;
        
        radius = 16;
        pos = new Vector2D(px, py);
        opos = new Vector2D(px,py);
        
        dir = new Vector2D(pos.x - player.pos.x, pos.y - player.pos.y);
        dir.Normalize();
        
        kd = 0.92f;
        ks = 0.05f;
        
        a = 0;
        o = 50;
        r = 50;
        x = 50;
    }
};

/**
 * Holds a hit flag and a hit point; the one-argument constructor leaves the point at (0,0).
 */
class RayCastCollisionResult {
    public float x;
    public float y;

    public boolean hit;

    public RayCastCollisionResult(float nx, float ny, boolean nhit) {
        hit = nhit;
        x = nx;
        y = ny;
    }
    
    public RayCastCollisionResult(boolean nhit) {
        x = 0;
        y = 0;
        hit = nhit;
    }
};

int level;

int score;
int targetscore;

/**
 * Live entries in bulletArray; slots at or beyond this count hold stale bullets.
 */
int numBullets;

Bullet[] bulletArray;

float oldMouseX;
float oldMouseY;

Player player;

ConformityNode[] nodes;
movingPoint[] enemies;

Effect[] effects;
int numEffects;

int numEnemies;
/**
 * numGreens counts NORMAL enemies still alive and maxGreens counts those spawned this level.
 * CheckLevelFinished ends the level when numGreens reaches 0.
 */
int numGreens;
int maxGreens;

/**
 * queuedPlucks counts sounds waiting to play; pluckTimer holds the frames until the next one may
 * play.
 */
int queuedPlucks;
float pluckTimer;

PImage testImage;
PImage dots;

PFont conformfont;
PFont bigfont;

int dudes;
boolean imageShown;

AudioChannel[] plucks;
AudioChannel click;

float gameovertimer;
boolean gameover;

boolean title;

/**
 * Enemy types, also used as sprite-sheet columns through type*64.
 */
final int NORMAL = 0;
final int DAMAGE = 1;
final int HEALTH = 2;
final int ENERGYUP = 3;

final int SNAPUP = 4;

final int MOVENORMAL = 0;
final int MOVERANDOM = 1;
final int MOVEORBIT = 2;

/**
 * Colour of the title's small text, switched to red by mouseMoved while the pointer is over the
 * start area.
 */
int hitCol;

float shrink;

/**
 * Sets scalar defaults when the object is constructed; arrays, player and nodes come later from
 * setup and ResetGame.
 */
private void initFields() {
    score = 0;
    targetscore = 0;
    numBullets = 0;
    oldMouseX = 0;
    oldMouseY = 0;
    numEffects = 0;
    numEnemies = 0;
    queuedPlucks = 0;
    pluckTimer = 0;
    dudes = 0;
    
    gameovertimer = 0;
    gameover = false;
    
    title = true;
    
    hitCol = color(0,0,0);
    
    shrink = 0;
}

public conformityJam2() {
    initFields();
}

/**
 * Compares squared distances to avoid a square root. With a bullet radius of 5 and a node radius
 * of 16, a hit needs squared distance ≤ 21² = 441. Returns the first overlapping index, or -1.
 */
public int BulletHitCheck(Vector2D pos, float radius) {
    
    for(int i = 0; i < numBullets; i++) {
        Vector2D v = VectorSub(bulletArray[i].pos, pos);
        float d = Dot(v,v);
        if(d <= (bulletArray[i].radius + radius) * (bulletArray[i].radius + radius)) {
            return i;
        }
    }
    
    return -1;
}

/**
 * Negative bullets are coloured (255,255,200), which ConformityNode.HitCheck compares against;
 * others are (128,128,255). Writes into the 100-slot array created by ResetGame.
 */
public void AddBullet(float x, float y, float vx, float vy, boolean negative) {
    int col;
    if(negative) {
        col = color(255,255,200);
    } else {
        col = color(128, 128, 255);
    }
    bulletArray[numBullets] = new Bullet(x,y,vx,vy, col);
    numBullets++;
}

/**
 * Swap-remove in constant time without keeping order; slot i now holds the former last bullet, so
 * callers must revisit i.
 */
public void RemoveBullet(int i) {
    numBullets--;
    bulletArray[i] = bulletArray[numBullets];
}

public void UpdateBullets() {
    
    for(int i = 0; i < numBullets; i++) {
        // Each bullet moves first and is then removed if off screen; i-- makes the swapped-in
        // bullet get its own update in the same pass.
        bulletArray[i].Update();
        
        //crappy OOB handling
		if(bulletArray[i].pos.x < 0 || bulletArray[i].pos.x > width) {
			RemoveBullet(i);
			i--;
		} else if (bulletArray[i].pos.y < 0 || bulletArray[i].pos.y > height)
		{
			RemoveBullet(i);
			i--;
		}
    }
}

public void DrawBullets() {
    
    // Two passes, so every highlight is drawn over every bullet body.
    for(int i = 0; i < numBullets; i++) {
        bulletArray[i].Draw();
    }
    
    for(int i = 0; i < numBullets; i++) {
        bulletArray[i].DrawHighlight();
    }
}

public void AddEnemy(Vector2D pos, Vector2D vel, int type, int moveMode) {
    enemies[numEnemies] = new movingPoint(pos.x, pos.y, vel.x, vel.y, type, moveMode);
    numEnemies++;
    
    // Only NORMAL enemies count toward the level-completion totals.
    if(type == NORMAL) {
        numGreens++;
        maxGreens++;
    }
}

/**
 * Same swap-remove as RemoveBullet; callers must recheck index i.
 */
public void RemoveEnemy(int i) {
    numEnemies--;
    enemies[i] = enemies[numEnemies];
}

public void CleanUpDudes() {
    
    for(int i = 0; i < numEnemies; i++) {
    
        // Capture effects: NORMAL adds to dudes and removes one from numGreens, DAMAGE costs 10
        // life, HEALTH adds 10 capped at 100, ENERGYUP adds 25 to maxE and SNAPUP adds 10 frames
        // to maxSnap.
        if(enemies[i].hit) {
            switch(enemies[i].type) {
                case NORMAL:
                    dudes++;
                    numGreens--;
                    break;
                case DAMAGE:
                    player.life -= 10;
                    break;
                case HEALTH:
                    player.life += 10;
					player.life = min(100, player.life);
                    break;
                case ENERGYUP:
                    player.maxE += 25;
                    break;
                case SNAPUP:
                    player.maxSnap += 10;
                    break;
            }
            
            AddEffectWave(enemies[i].pos);
    
            QueuePluck();
            
            RemoveEnemy(i);
            
            // Revisits i because RemoveEnemy moved the last enemy into it.
            i--;
        }
    }
    
}

public void TickEnemies() {
    for(int i = 0; i < numEnemies; i++) {
        // Moves first and then tests the zone, so zone reflects the new position against this
        // frame's node positions.
        enemies[i].Update();
        enemies[i].HitCheck();
    }
}

public void DrawEnemies() {
    for(int i = 0; i < numEnemies; i++) {
        enemies[i].Draw();
    }
}

//return -1 for no hit
public int EnemyHitCheck() {

    // Returns the first enemy within 15 px of the player's center (225 = 15²), or -1.
    for(int i = 0; i < numEnemies; i++) {
        Vector2D v = VectorSub(enemies[i].pos, player.pos);
        if(Dot(v,v) <= 225) {
            return i;
        }
    }
    
    return -1;
}

public void AddEffectText(String s, Vector2D pos, int col) {
    effects[numEffects] = new EffectText(s, pos.x, pos.y, col);
    numEffects++;
}

public void AddEffectWave(Vector2D pos) {
    // Every wave uses the same pale colour; only text effects take a caller-chosen colour.
    effects[numEffects] = new EffectWave(pos.x, pos.y, color(230, 230, 255));
    numEffects++;
}

/**
 * Swap-remove like RemoveBullet.
 */
public void RemoveEffect(int i) {
    numEffects--;
    effects[i] = effects[numEffects];
}

public void CleanEffects() {

    for(int i = 0; i < numEffects; i++) {
        // Drops effects whose life has gone negative; EffectWave reaches that in 32 frames and
        // EffectText in 64.
        if(effects[i].life < 0) {
            RemoveEffect(i);
        }
    }
}

public void UpdateEffects() {

    for(int i = 0; i < numEffects; i++) {
        effects[i].Update();
    }
}

public void DrawEffects() {
    // Sets the font once before the loop; EffectText.Draw also sets it for itself.
    textFont(conformfont,16);
    for(int i = 0; i < numEffects; i++) {
        effects[i].Draw();
    }
}

public void ResetNodes() {
    int formed = 0;
    
    int dam = 0;
    int lif = 0;
    int ene = 0;
    int sna = 0;
    // Clearing snapTime lets the next node hit start a fresh countdown.
    player.snapTime = -1;
    
    // Node Reset changes only rest lengths and energy, not positions, so the zone flags from the
    // last TickEnemies still match the fan.
    for(int i = 0; i < nodes.length; i++) {
        nodes[i].Reset();
    }
    
    for(int i = 0; i < numEnemies; i++) {
        if(enemies[i].zone) {
            enemies[i].hit = true;
            switch(enemies[i].type) {
                case NORMAL:
                    formed++;
                    break;
                case DAMAGE:
                    dam++;
                    break;
                case HEALTH:
                    lif+=10;
                    break;
                case ENERGYUP:
                    ene = 1;
                    break;
                case SNAPUP:
                    sna = 1;
                    break;
            }
        }
    }
    
    CleanUpDudes();
    
    // Points grow with the square of captures: 3 captures give 900 and 8 give 6400.
    int points = formed * 100 * formed;
    
    // Each message is stacked 25 px higher above the player.
    float yoff = 0;
    
    if(ene != 0) {
        yoff -= 25;
        AddEffectText("ENERGY UP!",VectorAdd(player.pos,new Vector2D(0,yoff)),color(0,0,255));
    }
    
    if(lif > 0) {
        yoff -= 25;
        AddEffectText(str(lif) + "X LIFE UP!!!!",VectorAdd(player.pos,new Vector2D(0,yoff)),color(255,255,255));
    }

    if(sna != 0) {
        yoff -= 25;
        AddEffectText("NET TIME UP!",VectorAdd(player.pos,new Vector2D(0,yoff)),color(0,0,255));
    }
    
    if(dam > 0) {
        yoff -= 25;
        AddEffectText(str(dam) + "X DAMAGE!!!!",VectorAdd(player.pos,new Vector2D(0,yoff)),color(255,0,0));
    }
    
    if(formed > 0) {
        yoff -= 25;
        AddEffectText(str(formed) + "X CAPTURE! " + str(points) + " POINTS!",VectorAdd(player.pos,new Vector2D(0,yoff)),color(0,255,0));
    }
    
    // The rating goes one more line above the last message, and only the highest matching tier is
    // shown.
    if(formed > 7) {
        AddEffectText("EXCELLENT!",VectorAdd(player.pos,new Vector2D(0,yoff-25)),color(128,128,255));
    } else if(formed > 5) {
        AddEffectText("NICE!",VectorAdd(player.pos,new Vector2D(0,yoff-25)),color(255,0,255));
    } else if(formed > 3) {
        AddEffectText("NOT BAD!",VectorAdd(player.pos,new Vector2D(0,yoff-25)),color(255,255,0));
    }
    
    // draw raises score toward targetscore by 100 per frame.
    targetscore += points;
}

public void mouseMoved() {
    // The start area spans (300,110) to (500,142); mouseReleased uses the same rectangle.
    if(PointInRect(new Vector2D(mouseX,mouseY), 300, 110, 200, 32)) {
        hitCol = color(255,0,0);
    } else {
        hitCol = color(0,0,0);
    }
    
    player.AimAt(mouseX, mouseY);
}

public void CheckNegBullet() {
    // Records which button was pressed, and the bullet type persists until the next press.
    if(mouseButton == RIGHT) {
        player.negbullet = true;
    } else {
        player.negbullet = false;
    }
}
public void mouseDragged() {
    // A right drag calls ResetNodes on every drag event, keeping the net reset while held.
    if(mouseButton == RIGHT) {
        ResetNodes();
    } else {
        player.AimAt(mouseX, mouseY);
        player.firing = true;
    }
}

public void mousePressed() {
    // Runs before the branch, so negbullet is updated even on the right-button path.
    CheckNegBullet();
    if(mouseButton == RIGHT) {
        ResetNodes();
    } else {
        player.firing = true;
    }
}

public void CheckLevelFinished() {

    // ShowTitle sets title, so draw stops calling this until StartGame clears title.
    if(numGreens <= 0) {
        ShowTitle("LEVEL COMPLETE","next level");
    }
}

public void mouseReleased() {
    // A release stops firing only when its button matches the current bullet mode.
    if(mouseButton == RIGHT && player.negbullet) {
        player.firing = false;
    } else if(mouseButton == LEFT && !player.negbullet) {
        player.firing = false;
    }
    
    // A click on the start area while a title is shown advances to the next level through
    // StartGame.
    if(title && PointInRect(new Vector2D(mouseX,mouseY), 300, 110, 200, 32)) {
        StartGame();
    }
    
    // After game over, clicks are ignored until draw has run gameovertimer down from 100.
    if(gameover && gameovertimer <= 0) {
        ResetGame();
        ShowTitle("CONFORMITY","click to start");
    }
   
}

public void Level1()
{
    // Three rings of 20 static enemies at radii 200, 225 and 250.
    SpawnSpiral(20, 200, NORMAL, false);
    SpawnSpiral(20, 225, NORMAL, false);
    SpawnSpiral(20, 250, NORMAL, false);
}

public void Level2()
{
    SpawnSpiral(20, 200, NORMAL, false);
    SpawnSpiral(20, 225, NORMAL, true);
    
    SpawnSpiral(5, 235, ENERGYUP, true);
    
    SpawnSpiral(20, 250, NORMAL, false);
    
    // With num 1, each call spawns one enemy at v0 heading toward v1 at 2 px per frame; the paired
    // calls start at both ends and move in opposite directions.
    SpawnVector(1, new Vector2D(0, 20), new Vector2D(200, 20), DAMAGE);
    SpawnVector(1, new Vector2D(0, 120), new Vector2D(200, 120), DAMAGE);
	
	SpawnVector(1, new Vector2D(0, 450), new Vector2D(200, 450), DAMAGE);
	SpawnVector(1, new Vector2D(0, 550), new Vector2D(200, 550), DAMAGE);
	
    SpawnVector(1, new Vector2D(200, 20), new Vector2D(0, 20), DAMAGE);
    SpawnVector(1, new Vector2D(200, 120), new Vector2D(0, 120), DAMAGE);
	
	SpawnVector(1, new Vector2D(200, 450), new Vector2D(0, 450), DAMAGE);
	SpawnVector(1, new Vector2D(200, 550), new Vector2D(0, 550), DAMAGE);
}

public void Level3()
{
    // A 6 by 6 grid over the screen, minus points inside the central 125 px circle.
    SpawnGrid(6,6,50,50,width-20,height-20,NORMAL);
        
    SpawnSpiral(10, 225, DAMAGE, true);
    
    SpawnRandom(3, HEALTH);
    SpawnRandom(4, ENERGYUP);
    SpawnRandom(4, SNAPUP);
}

public void Level4()
{
    SpawnGrid(6,6,50,50,width-20,height-20,NORMAL);
    
    // An inward ring of 30 orbiting NORMAL enemies on top of the grid.
    SpawnSpiral(30, 275, NORMAL, true);

    SpawnSpiral(5, 255, ENERGYUP, false);
    
    SpawnRandom(3, HEALTH);
    SpawnRandom(4, SNAPUP);
	
    SpawnVector(4, new Vector2D(0, 20), new Vector2D(400, 20), DAMAGE);
    SpawnVector(4, new Vector2D(0, 120), new Vector2D(400, 120), DAMAGE);
	
	SpawnVector(4, new Vector2D(0, 450), new Vector2D(400, 450), DAMAGE);
	SpawnVector(4, new Vector2D(0, 550), new Vector2D(400, 550), DAMAGE);
	
	
    // These start near the bottom and move up at 2 px per frame.
    SpawnVector(4, new Vector2D(20, 400), new Vector2D(20, 0), DAMAGE);
    SpawnVector(4, new Vector2D(120, 400), new Vector2D(120, 0), DAMAGE);
	
	SpawnVector(4, new Vector2D(650, 400), new Vector2D(650, 0), DAMAGE);
	SpawnVector(4, new Vector2D(750, 400), new Vector2D(750, 0), DAMAGE);
}

public void Level5()
{
    SpawnGrid(6,6,50,50,width-20,height-20,NORMAL);
    
    // NORMAL enemies on the outer ring and damage enemies on the two inner orbiting rings.
    SpawnSpiral(20, 275, NORMAL, false);
    SpawnSpiral(20, 250, DAMAGE, true);
    SpawnSpiral(5, 225, DAMAGE, true);
    
    
    SpawnVector(4, new Vector2D(0, 20), new Vector2D(400, 20), NORMAL);
    SpawnVector(4, new Vector2D(0, 120), new Vector2D(400, 120), NORMAL);
	
    SpawnVector(4, new Vector2D(650, 400), new Vector2D(650, 0), NORMAL);
    SpawnVector(4, new Vector2D(750, 400), new Vector2D(750, 0), NORMAL);
    
    SpawnRandom(3, HEALTH);
    SpawnRandom(4, ENERGYUP);
    SpawnRandom(4, SNAPUP);
}

public void StartGame() {
    // level is raised before the switch. Past level 5, default sets it back to 0 and shows the
    // title again.
    level++;
    
    title = false;
    
    imageShown = false;
    
    player.maxE = 1000;
    player.maxSnap = 100;
    
    // Clears enemies and bullets before spawning, so the counts start from zero.
    numEnemies = 0;
    numBullets = 0;
    
    numGreens = 0;
    maxGreens = 0;
    
    switch(level) {
        case 1:
            Level1();
        break;
        case 2:
            Level2();
        break;
        case 3:
            Level3();
        break;
        case 4:
            Level4();
        break;
        case 5:
            Level5();
        break;
        default:
            level = 0;
            
            ShowTitle("CONFORMITY","click to start");
        break;
    }
    
    // New enemies start with zone false, so this call only restores the nodes and clears the snap
    // timer.
    ResetNodes();
}

public void ResetGame() {
    score = 0;
    level = 0;
    targetscore = 0;
    dudes = 0;
    
    numEnemies = 0;
    numBullets = 0;
    
    gameover = false;
    
    // The player must be rebuilt before the nodes, because ConformityNode's constructor reads
    // player.pos.
    player = new Player(width/2,height/2);
    
    bulletArray = new Bullet[100];
    
    conformfont = loadFont("conformfont.vlw");
    
    nodes = new ConformityNode[30];
    
    float a = 0;
    // Nodes sit every TWO_PI/30 radians, which is 12 degrees.
    float da = TWO_PI / nodes.length;
    
    enemies = new movingPoint[1000];
    
    for(int i = 0; i < nodes.length; i++) {
        nodes[i] = new ConformityNode(cos(a)*200 + player.pos.x, sin(a)*200 + player.pos.y);
        a += da;
    }
}

public void DrawLinks() {
    strokeWeight(2);
    noFill();
    stroke(0);
    // curve draws between its second and third points, using the first and fourth as guides. Each
    // segment therefore joins two neighbours' previous positions, and this first call closes the
    // ring between node 0 and the last node.
    curve(nodes[0].pos.x, nodes[0].pos.y, nodes[0].opos.x, nodes[0].opos.y, nodes[nodes.length-1].opos.x, nodes[nodes.length-1].opos.y, nodes[nodes.length-1].pos.x, nodes[nodes.length-1].pos.y);
    for(int i = 1; i < nodes.length; i++) {
        curve(nodes[i].pos.x, nodes[i].pos.y, nodes[i].opos.x, nodes[i].opos.y, nodes[i-1].opos.x, nodes[i-1].opos.y, nodes[i-1].pos.x, nodes[i-1].pos.y);
    }
}

public boolean ValidPlacement(Vector2D v) {

    Vector2D d = VectorSub(new Vector2D(width/2,height/2), v);

    // Rejects points within 125 px of the center, matching the radius where movingPoint turns
    // enemies away, and points off screen.
    if(Dot(d,d)<125*125) {
        return false;
    }

    if(v.x > width ||
	   v.x < 0 ||
	   v.y > height ||
	   v.y < 0)
	{
		return false;
	}
    
    return true;
}

public void SpawnSpiral(int num, float spread, int type, boolean inward) {
    // Places num points evenly on a circle of radius spread around the center; num 20 gives steps
    // of 18 degrees.
    float ns = TWO_PI / num;
    
    for(float a = 0; a < TWO_PI; a+=ns) {
        Vector2D v = new Vector2D(cos(a)*spread+width/2,sin(a)*spread+height/2);
        
        if(ValidPlacement(v)) {
            // inward picks orbiting enemies; otherwise the enemies sit still with zero velocity.
            if(inward) {
                //speed of 0 , behaviour mode of orbit
                AddEnemy(v, new Vector2D(0,0), type, MOVEORBIT);
            } else {
                //speed of 0 , behaviour mode of static
                AddEnemy(v, new Vector2D(0,0), type, MOVENORMAL);
            }
        }
    }
}

public void SpawnRandom(int num, int type) {
    for(int i = 0; i < num; i++) {
        // Rejected points are retried through i--, so num enemies are always added, each with a
        // random velocity in -1..1 per axis.
        Vector2D v = new Vector2D(random(0,width), random(0,height));
        if(ValidPlacement(v)) {
             AddEnemy(v, new Vector2D(random(-1,1), random(-1,1)), type, MOVERANDOM);
        } else {
            i--;
        }
    }
}

public void SpawnGrid(float xcount,float ycount,float xpos, float ypos, float maxx, float maxy, int type) {
    // Steps are maxx/xcount. Level3's call gives x steps of 130 (50, 180 … 700) and y steps of
    // about 96.7 (50 … 533.3), 36 candidates before filtering.
    float xdelta = maxx/xcount;
    float ydelta = maxy/ycount;
    
    for(float y = ypos; y < maxy; y+=ydelta) {
        for(float x = xpos; x < maxx; x+=xdelta) {
            Vector2D v = new Vector2D(x,y);
            if(ValidPlacement(v)) {
                AddEnemy(v, new Vector2D(0,0),type,MOVENORMAL);
            }
        }
    }   
}

public void SpawnVector(float num, Vector2D v0, Vector2D v1, int type) {
    Vector2D del = VectorSub(v1,v0);
    // When v0 equals v1, len and delta are 0, so the loop body never runs.
    float len = del.Length();
    del.Normalize();
    
    // num is the number of points along the segment. For a 200 px segment with 4 points,
    // they fall at 0, 50, 100 and 150 px. Spawned enemies move along the segment at 2 px per
    // frame.
    float delta = len/num;
    
    for(float d = 0; d < len; d+=delta) {
        Vector2D v = VectorAdd(v0,VectorScale(del,d));
        if(ValidPlacement(v)) {
            AddEnemy(v, new Vector2D(del.x*2,del.y*2),type,MOVENORMAL);
        }
    }
}

public void DrawLinkBkg() {
    colorMode(HSB);
    // Integer division gives dh = 255/30 = 8, so hues step by 8 per triangle and drift with
    // frameCount. Saturation follows the node's distance from the screen's top-left corner over
    // 400.
    float dh = 255 / nodes.length;
    
    for(int i = 0; i < nodes.length-1; i++) {
        fill((i*dh+frameCount)%255, nodes[i].pos.Length()/400.0f*255, 255, 220);
        triangle(nodes[i].pos.x,nodes[i].pos.y,nodes[i+1].pos.x,nodes[i+1].pos.y,player.pos.x,player.pos.y);
    }
    
    fill(((nodes.length-1)*dh+frameCount)%255, nodes[0].pos.Length()/400.0f*255, 255, 220);
    triangle(nodes[nodes.length-1].pos.x,nodes[nodes.length-1].pos.y,nodes[0].pos.x,nodes[0].pos.y,player.pos.x,player.pos.y);
    
    colorMode(RGB);
}

String BigText;
String SmallText;

public void ShowTitle(String tBig, String tSmall) {
    // Clears enemies and bullets so the title screen is empty. title blocks level checks and
    // StartGame, but the player and nodes keep updating.
    BigText = tBig;
    SmallText = tSmall;
    numEnemies = 0;
    numBullets = 0;
    title = true;
}

public void DrawTitle() {

    strokeWeight(1);
    stroke(0);
    
    fill(200,128);
    // Draws a translucent panel, with the big text in bigfont and the small text in hitCol.
    rect(200,50,400,100);
    
    fill(0);
    
    textFont(bigfont,48);
    text(BigText,225,100);
    
    textFont(conformfont,16);
    fill(hitCol);
    
    text(SmallText,350,135);
}

//play queued plucks, at most one every 10 frames
public void CheckPlucks() {
    // The timer runs down even with nothing queued, so the first pluck after a quiet spell plays
    // at once; after that, plucks play at least 10 frames apart.
    pluckTimer--;
    
    if(queuedPlucks > 0) {
        if(pluckTimer <= 0) {
            queuedPlucks--;
            PlayPluck();
            pluckTimer = 10;
        }
    }
}

public void QueuePluck() {
    queuedPlucks++;
}

public void PlayPluck() {
    // random(0,4) never reaches 4, so the index is 0 to 3.
    int pluckToPlay = PApplet.parseInt(random(0,4));
    plucks[pluckToPlay].play();
}

public void settings() {
  // Processing requires size in settings() when it is not set at the top of setup. The title and
  // HUD coordinates assume this 800 by 600 canvas.
  size(800,600, OPENGL);
  smooth();
}

public void setup() {
    
  frameRate(60);
  rectMode(CORNER);
  
  // Ess is started before any AudioChannel is created.
  Ess.start(this);
  
  level = 0;
  
  imageShown = false;
  
  dots = loadImage("dots.png");
  testImage = loadImage("testimage.jpg");
  
  effects = new Effect[100];
  
  plucks = new AudioChannel[4];
  plucks[0] = new AudioChannel("pluck1.wav");
  plucks[1] = new AudioChannel("pluck2.wav");
  plucks[2] = new AudioChannel("pluck3.wav");
  plucks[3] = new AudioChannel("pluck4.wav");
  
  click = new AudioChannel("click.wav");
  
  conformfont = loadFont("conformfont.vlw");
  bigfont = loadFont("logo.vlw");
  
  // ResetGame builds the player, nodes and arrays that draw reads, then ShowTitle puts up the
  // start screen.
  ResetGame();
  
  ShowTitle("CONFORMITY","click to start");
}

public void draw() {
    
    textFont(conformfont, 16);
    
    // Reseeds Processing's random generator from the elapsed milliseconds every frame.
    randomSeed(millis());
    
    background(128,128,255);
    
    if(maxGreens > 0) { 
        fill(255);
        tint(255,255-(PApplet.parseFloat(numGreens) / PApplet.parseFloat(maxGreens))*255);
        noTint();
    }
   
   shrink += 1;
   if(shrink > 250) {
       shrink = 0;
   }
   
   noiseDetail(16,0.75f);
   
   stroke(0);
   strokeWeight(3);
   fill(128,128,255);
   fill(100,128);
   ellipse(width/2,height/2, 250, 250);
   
   // Simulation runs only while the game is not over; drawing continues either way.
   if(!gameover) {
       player.Update();
   
   UpdateBullets();
   
   for(int i = 0; i < nodes.length; i++) {
       // HitCheck runs before Update, so a hit's push feeds into this frame's spring step.
       nodes[i].HitCheck();
       nodes[i].Update();
   }
   
   TickEnemies();
   
   int enemyHit = EnemyHitCheck();
   if(enemyHit > -1) {
       // Touching the player removes the enemy without its type effect and costs 1 life. A NORMAL
       // enemy still leaves numGreens but does not add to dudes.
       if(enemies[enemyHit].type == NORMAL) {
           numGreens--;
       }
       RemoveEnemy(enemyHit);
       player.life--;
   }
   
   
   CleanUpDudes();
   
   } 
   noStroke();
   
   DrawLinkBkg();

   DrawLinks();
   for(int i = 0; i < nodes.length; i++) {
       nodes[i].Draw();
   }
   
   DrawEnemies();
   
   player.Draw();
   DrawBullets();
   
   UpdateEffects();
   CleanEffects();
   DrawEffects();
   
   // Points are multiples of 100, so the animated score lands exactly on the target.
   if(score < targetscore) { 
       score+=100;
   }
   
   if(!title) {
   fill(255,128);
   rect(0,0,200,65);
  
   fill(0);
   text("life " + str(player.life), 10, 35);
   text("dudes captured " + str(dudes), 10, 16);
   text("score " + str(score), 10, 50);
   }
   
   if(gameover) {
       fill(255,0,0);
       textFont(bigfont,48);
       text("GAME OVER MAN",200,100);
       gameovertimer--;
   }
   
   // The 100-frame timer makes the next click wait before it can restart the game.
   if(player.life <= 0 && !gameover) {
       gameover = true;
       gameovertimer = 100;
   }
   
   if(title) {
       if(level > 0) {
       fill(255);
       noTint();
           }
       // The title panel is drawn while imageShown is false, which setup and StartGame set, or at
       // level 0.
       if(!imageShown || level == 0) {
       DrawTitle();
       }
   }
   
   if(!title && !gameover) {
       // Checked only during play, since ShowTitle's title flag would otherwise repeat the
       // level-complete screen.
       CheckLevelFinished();
   }
   
   CheckPlucks();
}

public void keyPressed() {
    // keyCode for letters is the uppercase character, so 'W' matches the W key regardless of
    // shift.
    if(keyCode == 'W') {
        player.dv = 1;
    }
    
    if(keyCode == 'S') {
        player.dv = -1;
    }
    
    if(keyCode == 'D') {
        player.dp = 1;
    }
    
    if(keyCode == 'A') {
        player.dp = -1;
    }
}

public void keyReleased() {
    
    // Space (keyCode 32) zeroes numGreens, so the next CheckLevelFinished ends the level.
    if(keyCode == 32) {
        numGreens = 0;
    }
    
    if(keyCode == 'W') {
        // Clears the axis only if it still holds this key's direction. For example, hold A, then
        // D, then release A: dp stays 1.
        if(player.dv > 0) {
            player.dv = 0;
        }
    }
    
    if(keyCode == 'S') {
        if(player.dv < 0) {
            player.dv = 0;
        }
    }
    
    if(keyCode == 'D') {
        if(player.dp > 0) {
            player.dp = 0;
        }
    }
    
    if(keyCode == 'A') {
        if(player.dp < 0) {
            player.dp = 0;
        }
    }
    
}

public float Dot(Vector2D a, Vector2D b) {
    return a.x*b.x + a.y*b.y;
}

public Vector2D VectorSub(Vector2D a, Vector2D b) {
    return new Vector2D(a.x - b.x,a.y - b.y);
}

public Vector2D VectorAdd(Vector2D a, Vector2D b) {
    return new Vector2D(a.x + b.x,a.y + b.y);
}

/**
 * Both argument orders return a new scaled vector and leave the input unchanged.
 */
public Vector2D VectorScale(float s, Vector2D a) {
    return new Vector2D(a.x*s,a.y*s);
}

public Vector2D VectorScale(Vector2D a, float s) {
    return new Vector2D(a.x*s,a.y*s);
}

public boolean PointInRect(Vector2D p, float x, float y, float w, float h) {
    
    // Edges are inclusive, so a point on the border counts as inside.
    if(p.x < x || p.x > x+w) {
        return false;
    }
    
    if(p.y < y || p.y > y+h) {
        return false;
    }
    
    return true;
}

public boolean PointInTriangle(Vector2D p, Vector2D a, Vector2D b, Vector2D c) {
    
    // Returns true when p is on the non-positive side of all three edges, so the result depends on
    // the triangle's winding; points exactly on an edge count as inside.
    Vector2D ab = VectorSub(b,a);
    Vector2D bc = VectorSub(c,b);
    Vector2D ca = VectorSub(a,c);
    
    Vector2D ap = VectorSub(p,a);
    Vector2D bp = VectorSub(p,b);
    Vector2D cp = VectorSub(p,c);
    
    
    // Perp turns ap by 90 degrees, so this dot product is the 2D cross product of ap and ab. Its
    // sign says which side of edge ab the point is on.
    if(Dot(ap.Perp(),ab) > 0) {
        return false;
    }
    
    if(Dot(bp.Perp(),bc) > 0) {
        return false;
    }
    
    if(Dot(cp.Perp(),ca) > 0) {
        return false;
    }
    
    return true;
    
}

public static void main(String[] args) {
    // Launches the sketch by class name through Processing's runner.
    PApplet.main(new String[]{"conformityJam2"});
}

public void dispose() {
   // Stops the Ess audio library before Processing's own teardown.
   Ess.stop();
   super.dispose();
  }


}
