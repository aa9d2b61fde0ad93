/*
 * Simulates one car sprite in fixed-point arithmetic, with most rates applied as value*dtMs>>10
 * (per 1024 ms) and the pedal rates as value*dtMs/1000. Each frame either driveUpdate (player
 * input through throttle, breake, stop and steering) or aiMove sets the speeds, and move and
 * rotate then write only proposed position, heading and bounding box through geometryUpdate;
 * nothing changes on screen until accept copies those proposals into the current fields, which
 * aiMove does itself. The heading is kept both exact and snapped to 16 sectors of TURN_ANGLE_F,
 * plus two drift offsets that decay back toward the body heading, while applyForce adds outer spin
 * and movement that decay in outerMovementUpdate. A byte state machine entered through stateChange
 * applies per-state side effects and times how long a state lasts. The input flags playerAction
 * and isStopping are static, so all instances share them.
 */
package Game;

import ZenvoRa.Trigger;

import WelbeLia.Mat;
import WelbeLia.Util;

public class Car extends Sprite
{
   /**
    * Values for the state field; only the states listed in stateInit get side effects when
    * entered.
    */
   static final byte STATE_WAITING_FOR_MOVE_TO_SPAWN_QUEUE = -3;
   static final byte STATE_WAITING_FOR_REMOVE               = -2;
   static final byte STATE_UNDEFINED               = -1;
   static final byte STATE_PARKED                  = 0;
   static final byte STATE_MOVING                  = 1;
   static final byte STATE_WAITING_FOR_SPAWN       = 2;
   static final byte STATE_NOT_POSSIBLE_TO_STEAL   = 3;
   static final byte STATE_MOVING_TURN             = 4;
   static final byte STATE_OWNED_BY_PLAYER         = 5;
   static final byte STATE_WAITING_FOR_MOVING_PERMISSION = 6;
   static final byte STATE_WAITING_FOR_TRAFFIC_LIGHT     = 7;
   static final byte STATE_ABANDONED         = 8;
   static final byte STATE_PUSHED            = 9;
   static final byte STATE_WAITING_FOR_DESPAWN            = 10;
   static final byte STATE_DELAY_FOR_DESPAWN                  = 11;
   
   /**
    * Bit flags for playerAction, so several can be set at once; driveUpdate gives throttle
    * priority over brake over stop, and left over right.
    */
   static final byte ACTION_NONE     = 0x00;
   static final byte ACTION_TURN_LEFT = 0x01;
   static final byte ACTION_TURN_RIGHT= 0x02;
   static final byte ACTION_THROTTLE     = 0x04;
   static final byte ACTION_BREAKE    = 0x08;
   static final byte ACTION_STOP = 0x10;
   /**
    * Gears used by throttle and breake: pressing the opposite pedal first brakes to zero, then
    * passes through GEAR_N for one call before the direction changes.
    */
   static final  public byte   GEAR_N  = 0 ;
   static final  public byte   GEAR_R  = 1 ;
   static final  public byte   GEAR_D  = 2 ;

   static final int DEG90F = 90*PlayScreen.DEG_TO_FIXED;
   static final int DEG360F = 360*PlayScreen.DEG_TO_FIXED;
   /**
    * One sixteenth of DEG360F, the step between the 16 snapped body headings.
    */
   static final int TURN_ANGLE_F = 360*PlayScreen.DEG_TO_FIXED>>4;

   /**
    * Direction rotated by a heading angle to get the movement direction in driveUpdate and aiMove.
    */
   static Vect axisUp = new Vect( 0, PlayScreen.ONE );


   /**
    * Static, so the current input and the stop latch are shared by every Car; playerCarEnter
    * resets both.
    */
   private static byte playerAction;
   static boolean      isStopping;

   CarType    carType;

   byte statePrevoius;
   /**
    * Starts at STATE_UNDEFINED, so a first stateChange to any other state runs stateInit.
    */
   byte state = -1;
   long stateTime = 0;     // how long the state is
   int  energyPoints;
   /**
    * Signed speed: positive forward in GEAR_D, negative backward in GEAR_R; several methods zero
    * it with x ^= x.
    */
   int  driveSpeed;
   public byte   gear;

   /**
    * Offset of the movement direction from the body heading, built up by steering in
    * rotationUpdate, held to ±DEG90F and decayed by adjustMovingAngle.
    */
   int driveDifferenceAngleF;

   /**
    * Rate, per 1024 ms, at which adjustMovingAngle pulls both heading offsets back to zero.
    */
   int adjustSpeed = 120*Game.SPEED_TO_FIXED;

   /**
    * bodyAngleF holds the snapped sector heading and bodyAngleExactF the unsnapped one; each has a
    * proposed twin that accept copies over.
    */
   int bodyAngleF;
   int proposedPositionXf;
   int proposedPositionYf;
   
   int proposedBodyAngleF;

   /**
    * Per-frame displacement scratch vector used by aiMove.
    */
   Vect  delta                = new Vect();

   /**
    * Drive velocity per 1024 ms, built in driveUpdate from driveMovingAngleF and driveSpeed and
    * added to outerMovementNew in move.
    */
   Vect  movementDeltaSec     = new Vect();

   int    driveMovingAngleF;
   int    driveMovingSpeedF;

   /**
    * Velocity from applyForce, clamped and decayed on each move by outerMovementUpdate.
    */
   Vect  outerMovementNew     = new Vect();   

   /**
    * Spin from applyForce, added to the steering rate in rotate; clamped to ±200*SPEED_TO_FIXED
    * and decayed in outerMovementUpdate.
    */
   int    outerRotationSpeed;

   /**
    * boundingBox is the committed box; proposedBoundingBox is rebuilt by geometryUpdate and copied
    * in by accept.
    */
   Polygon  boundingBox;
   Polygon  proposedBoundingBox;


   Vect  geometryCurrentWheels[];
   Vect  geometryCurrentShadow[]; 
   
   Vect  geometryCurrentSmokeEmiterLeft, geometryCurrentSmokeEmiterRight;
   
   /**
    * Spawn position, state and sector index recorded by init.
    */
   int spawnPositionXf, spawnPositionYf; 
   byte spawnState;
   int  spawnBodyAngle16; // 0 - 15
   
   short trafficControlZoneId = -1;
   /**
    * Set to a random value when the car enters STATE_WAITING_FOR_TRAFFIC_LIGHT.
    */
   short trafficControlTimeToStart;

   ParticleSystem particleSystemCarSmokeLeft, particleSystemCarSmokeRight;
   
   boolean isAbandoned, isClosed;
   
   int bodyAngleExactF, proposedbodyAngleExactF;

   /**
    * rotationSpeedF is the total rate rotate applies: steering plus outer spin.
    */
   int driveRotationSpeedF = 0, rotationSpeedF = 0; 
   int outerDifferenceAngleF;

   /**
    * AI heading and its target; aiMove turns the first toward the second, comparing them as plain
    * integers.
    */
   int   aiMovingAngle              = 0;
   int   aiMovingDestAngle          = 0;

   int aiWaitingForMoveTrialsCounter;
 
   Trigger lastTrigger=null;
   private static int auxSpeedCurrentF;
   private static final int AI_CIRCLE_F = 9648;
   /**
    * Extra offset move adds to the proposed position; driveUpdate sets both to zero right before
    * calling move.
    */
   int mtdx, mtdy;

   byte directionForbidden = -1;



   /**
    * Allocates the two four-vertex boxes and the wheel, shadow and smoke vectors, then fills the
    * proposed box and smoke points; it must run before geometryUpdate or accept, which write into
    * these objects.
    */
   void geometryInit()
   {
      boundingBox          = new Polygon(4);
      proposedBoundingBox  = new Polygon(4);
      
      geometryCurrentWheels = new Vect[4];
      geometryCurrentShadow = new Vect[4];

      for( int i=0; i<4; i++)
      {
         geometryCurrentWheels[i] = new Vect();
         geometryCurrentShadow[i] = new Vect();
      }

      geometryCurrentSmokeEmiterLeft = new Vect();
      geometryCurrentSmokeEmiterRight = new Vect();

      geometryUpdate();
      geometryVisibleUpdate();
   }

   /**
    * Aligns the exact and proposed headings with the snapped one and clears drift, so the player
    * starts moving along the body direction. state is set directly rather than through
    * stateChange, so stateTime, statePrevoius and the animation counter keep their values and
    * stateInit does not run.
    */
   void playerCarEnter()
   {
      bodyAngleExactF = proposedbodyAngleExactF = proposedBodyAngleF = bodyAngleF;
      adjustMovementToBodyAngle();
      geometryUpdate();
      geometryVisibleUpdate();
      isStopping       = false;
      isClosed = false;
      driveSpeed                  = 0;
      playerAction               = 0;
      this.state                 = STATE_OWNED_BY_PLAYER;
   }


   void reset()
   {

   }

   /**
    * Stores the flags in the shared static field that driveUpdate reads.
    */
   void setAction( byte action )
   {
      Car.playerAction = action;
   }

   


   /**
    * Steering rate grows with speed: turnSpeedMinF plus driveSpeed*turnSpeedMultiplierF/1024,
    * capped at turnSpeedMaxF; e.g. min 100, multiplier 512, speed 2048 gives 100+1024 = 1124. In
    * reverse both terms are negative, so the rate flips sign and is capped at -turnSpeedRearMaxF.
    * At zero speed it returns 0, so a standing car cannot steer.
    */
   int calcTs()
   {
      if( driveSpeed > 0 )
      {
		  int turnSpeed = carType.turnSpeedMinF + (driveSpeed * carType.turnSpeedMultiplierF >> 10);
         if( turnSpeed>carType.turnSpeedMaxF)
            return carType.turnSpeedMaxF;
         return turnSpeed;
      }
      else if( driveSpeed < 0 )
      {
		  int turnSpeed = -carType.turnSpeedRearMinF + (driveSpeed * carType.turnSpeedMultiplierF >> 10);
         if( turnSpeed< -carType.turnSpeedRearMaxF )
            return -carType.turnSpeedRearMaxF;
         return turnSpeed;
      }
      return 0;
   }

   /**
    * Clamps the steering rate to ±turnSpeedMaxF (in reverse too), then builds drift opposite to
    * the rotation: a rate of 1024 over 100 ms subtracts 100 from driveDifferenceAngleF. Drive
    * drift is held to ±DEG90F, outer drift to ±DEG360F.
    */
   void rotationUpdate( int dtMs )
   {
      if( driveRotationSpeedF > carType.turnSpeedMaxF )
         driveRotationSpeedF = carType.turnSpeedMaxF;
      else
         if( driveRotationSpeedF < -carType.turnSpeedMaxF )
            driveRotationSpeedF = -carType.turnSpeedMaxF;

      driveDifferenceAngleF -= (driveRotationSpeedF*dtMs)>>10;

      if( driveDifferenceAngleF < -DEG90F )
         driveDifferenceAngleF = -DEG90F;
      else
         if( driveDifferenceAngleF > DEG90F )
            driveDifferenceAngleF = DEG90F;


      // limitation of the outer rotation speed
      {
         outerDifferenceAngleF -= (outerRotationSpeed*dtMs)>>10;

         if( outerDifferenceAngleF < -DEG360F )
            outerDifferenceAngleF = -DEG360F;
         else
            if( outerDifferenceAngleF > DEG360F )
               outerDifferenceAngleF = DEG360F;
      }
   }

   /**
    * Corrects by one full turn only, so the input must lie within (-DEG360F, 2*DEG360F); rotate
    * stays in range while one frame turns by less than a full circle.
    */
   int trimAngle(int tAngleF)
   {
      if( tAngleF < 0 )
         tAngleF += DEG360F;
      else
         if( tAngleF >= DEG360F)
            tAngleF -= DEG360F;

         return tAngleF;
   }


   /**
    * In GEAR_N the call only selects GEAR_D, without accelerating. In GEAR_R it brakes the
    * backward speed to zero and, once the car is not moving backward, selects GEAR_N, so going
    * from reverse to forward takes several calls. In GEAR_D it adds accelerationF per second, caps
    * at vMaxF and applies the damage limit.
    */
   private void throttle(int dtMs )
   {
      switch(gear)
      {
         case GEAR_N:
            gear = GEAR_D;
            break;

         case GEAR_R:
            if( driveSpeed < 0 )
            {
               driveSpeed += carType.breakRetardationF*dtMs/1000;
               if( driveSpeed >= 0 )
               {
                  driveSpeed ^= driveSpeed;
               }
            }
            else
            {
               gear = GEAR_N;
            }

            break;

         case GEAR_D:
            driveSpeed += carType.accelerationF*dtMs/1000;
            if(driveSpeed>carType.vMaxF)
            {
               driveSpeed = carType.vMaxF;
            }
            speedClamp();
            break;
      }
   }


   /**
    * Mirror of throttle: GEAR_N selects GEAR_R, GEAR_R speeds up backward down to -vMaxRearF, and
    * GEAR_D brakes to zero and then selects GEAR_N.
    */
   private void breake(int dtMs)
   {
      switch( gear)
      {
         case GEAR_N:
            gear = GEAR_R;
            break;

         case GEAR_R:
            driveSpeed -= carType.accelerationRearF*dtMs/1000;
            if( driveSpeed < -carType.vMaxRearF )
               driveSpeed = -carType.vMaxRearF;
            break;

         case GEAR_D:
            if( driveSpeed > 0 )
            {
               driveSpeed -= carType.breakRetardationF*dtMs/1000;

               if( driveSpeed<0 )
                  driveSpeed = 0;
            }
            else
            {
               gear = GEAR_N;
            }
            break;
      };
   }

   /**
    * Brakes toward zero from either direction at breakRetardationF per second without passing
    * zero; the gear is left as it is.
    */
   private void stop(int dtMs)
   {
      if( driveSpeed > 0 )
      {
         driveSpeed -= carType.breakRetardationF*dtMs/1000;
         if( driveSpeed < 0 )
            driveSpeed ^= driveSpeed;
      }
      else if( driveSpeed < 0 )
      {
         driveSpeed += carType.breakRetardationF*dtMs/1000;
         if( driveSpeed > 0 )
            driveSpeed ^= driveSpeed;
      }
   }

   /**
    * rotate recomputes rotationSpeedF from its parts, so this clears it only until the next
    * rotate.
    */
   void stopNow(){driveSpeed ^= driveSpeed; rotationSpeedF = 0;}

   /**
    * Moves each heading offset toward zero by adjustSpeed*dtMs/1024 without crossing zero, then
    * sets the movement direction to the heading proposed by the last rotate plus both offsets.
    */
   void adjustMovingAngle(int dtMs )
   {
      if( driveDifferenceAngleF != 0 )
      {
         int st = ( adjustSpeed* dtMs)>>10;
         if( driveDifferenceAngleF < 0 )
         {
            driveDifferenceAngleF += st;
            if( driveDifferenceAngleF > 0 )
               driveDifferenceAngleF = 0;
         }
         else
         {
            driveDifferenceAngleF -= st;
            if( driveDifferenceAngleF < 0 )
               driveDifferenceAngleF = 0;
         }
      }
	   
      if( outerDifferenceAngleF != 0 )
      {
         int st = ( adjustSpeed* dtMs)>>10;
         if( outerDifferenceAngleF < 0 )
         {
            outerDifferenceAngleF += st;
            if( outerDifferenceAngleF > 0 )
               outerDifferenceAngleF = 0;
         }
         else
         {
            outerDifferenceAngleF -= st;
            if( outerDifferenceAngleF < 0 )
               outerDifferenceAngleF = 0;
         }
      }
      driveMovingAngleF = proposedBodyAngleF+driveDifferenceAngleF+outerDifferenceAngleF;
   }


   /**
    * Caps speed by remaining energy: below energyPoints75 the cap is vClamped75, below
    * energyPoints50 vClamped50, below energyPoints25 vClamped25, and a speed above the cap is set
    * 128 under it. At or above energyPoints75 nothing changes. Only throttle in GEAR_D calls it.
    */
   void  speedClamp()
   {
      if( energyPoints < carType.energyPoints75 )
         if( energyPoints < carType.energyPoints50 )
            if( energyPoints < carType.energyPoints25 )
            {
               if( driveSpeed > carType.vClamped25 )
                  driveSpeed = carType.vClamped25-128;
            }
            else
            {
               if( driveSpeed > carType.vClamped50 )
                  driveSpeed = carType.vClamped50-128;
            }
         else
         {
             if( driveSpeed > carType.vClamped75 )
                  driveSpeed = carType.vClamped75-128;      
         }
   }


   /**
    * Ramps speed up to 4096 at 2048 per 1024 ms (from 0 over 100 ms: 2048*100>>10 = 200), turns
    * aiMovingAngle toward aiMovingDestAngle at DEG360F*driveSpeed/AI_CIRCLE_F per 1024 ms so
    * faster cars turn faster, moves along that angle and snaps the body to a sector. Unlike
    * driveUpdate it commits with accept itself, then resets the exact heading to the snapped one.
    */
   void  aiMove( int dtMs )
   {
      if( driveSpeed<4096 )
      {
         driveSpeed += (2048*dtMs)>>10;
         if( driveSpeed > 4096 )
            driveSpeed = 4096;
      }
      // Distance for this frame, used to scale the unit direction in delta.
      auxSpeedCurrentF = (driveSpeed*dtMs)>>10;

         // rotate
         if( aiMovingAngle < aiMovingDestAngle )
         {
            aiMovingAngle += (((DEG360F*driveSpeed)/AI_CIRCLE_F)*dtMs)>>10;
            if( aiMovingAngle > aiMovingDestAngle )
               aiMovingAngle = aiMovingDestAngle;
         }
         else
            if( aiMovingAngle > aiMovingDestAngle )
            {
               aiMovingAngle -= (((DEG360F*driveSpeed)/AI_CIRCLE_F)*dtMs)>>10;
               if( aiMovingAngle < aiMovingDestAngle )
                  aiMovingAngle = aiMovingDestAngle;
            }
      delta.rotate(axisUp, aiMovingAngle);
      delta.x =(delta.x*auxSpeedCurrentF)>>10;
      delta.y =(delta.y*auxSpeedCurrentF)>>10;

      proposedbodyAngleExactF=proposedBodyAngleF = roundToBodyAngle(aiMovingAngle);

      proposedPositionXf = positionXf + delta.x;
      proposedPositionYf = positionYf + delta.y;

      geometryUpdate();
      geometryVisibleUpdate();
      accept();
      bodyAngleExactF = bodyAngleF;
   }

   /**
    * Snaps an angle to the nearest multiple of TURN_ANGLE_F by scanning sector boundaries at half
    * steps; a negative angle is shifted up one turn first, and the last half-sector wraps to 0.
    * E.g. 30 degrees passes 11.25 and stops at 33.75, giving 22.5 degrees; 350 degrees runs past
    * 348.75 and returns 0.
    */
   int roundToBodyAngle(int aF)
   {
      int Sector = 0;
      if( aF < 0 )
         aF += DEG360F;

      for( int i = TURN_ANGLE_F>>1; i < DEG360F; i+= TURN_ANGLE_F, Sector+=TURN_ANGLE_F )
      {
         if( aF < i)
            return Sector;
      }
      return 0;
   }

   void update( int updateTime ) 
   {
      stateTime += updateTime;
      animationFrameCounterUpdate(updateTime);      
   }
   
   /**
    * One player driving step. Once ACTION_STOP is seen, the static isStopping latch makes later
    * calls ignore input and only brake without steering. After the pedals and steering, drift
    * decays, speed drops while drift remains, the velocity is built from the moving angle, and
    * move and rotate write only proposed values for accept to commit.
    */
   void driveUpdate(int dtMs)
   {
      if( !isStopping )
      {
         if((playerAction & ACTION_THROTTLE)!=0)
         {
            throttle(dtMs);
         }
         else
            if((playerAction & ACTION_BREAKE)!=0)
            {
               breake( dtMs );
            }
            else
               if((playerAction & ACTION_STOP )!=0)
               {
                  isStopping = true;
                  stop(dtMs); 
               }

         if( (playerAction & ACTION_TURN_LEFT ) != 0)
         {
            driveRotationSpeedF = -calcTs();
         }
         else
            if( ( playerAction & ACTION_TURN_RIGHT) !=0)
            {
               driveRotationSpeedF = calcTs();
            }
            else
               driveRotationSpeedF = 0;
      }
      else
      {
         driveRotationSpeedF = 0;
         stop(dtMs);
      }


      adjustMovingAngle(dtMs);
      // Drifting costs speed: turnRetardatiionF per 1024 ms, pulled toward zero without overshoot.
      if( driveDifferenceAngleF!= 0)
      {
         if( driveSpeed > 0 )
         {
            driveSpeed -= (carType.turnRetardatiionF*dtMs)>>10;
            if( driveSpeed < 0 )
               driveSpeed ^= driveSpeed;
         }
         else
            if( driveSpeed < 0 )
            {
               driveSpeed += (carType.turnRetardatiionF*dtMs)>>10; 
               if( driveSpeed > 0 )
                  driveSpeed ^= driveSpeed;
            }
      }



      // Velocity is the up axis rotated to the moving angle and scaled by driveSpeed/1024; at zero
      // speed it is just cleared.
      if( driveSpeed != 0 )
      {
         movementDeltaSec.rotate(Car.axisUp,driveMovingAngleF );
         movementDeltaSec.x = (movementDeltaSec.x*driveSpeed)>>10;
         movementDeltaSec.y = (movementDeltaSec.y*driveSpeed)>>10;
      }
      else
         movementDeltaSec.x = movementDeltaSec.y = 0;

      mtdx= mtdy = 0;


      move(dtMs);
      rotate(dtMs);
   }
   

   /**
    * Clamps first, then decays the applyForce effects toward zero without overshoot: spin to
    * ±200*SPEED_TO_FIXED losing 8*TURN_ANGLE_F (half a turn) per 1024 ms, and each movement axis
    * to ±8*SPEED_TO_FIXED losing 4096 per 1024 ms. E.g. x = 3000 over 250 ms becomes 3000-1000 =
    * 2000.
    */
   private void outerMovementUpdate(int dtMs )
   {
      if( outerRotationSpeed > 0 )
      {
         if( outerRotationSpeed > 200*Game.SPEED_TO_FIXED )
             outerRotationSpeed = 200*Game.SPEED_TO_FIXED;

          outerRotationSpeed -= ( Car.TURN_ANGLE_F*8*dtMs) >> 10;

          if( outerRotationSpeed < 0 )
             outerRotationSpeed = 0;
      }
      else
      {
         if( outerRotationSpeed < 0 )
         {
            if( outerRotationSpeed < -200*Game.SPEED_TO_FIXED )
                outerRotationSpeed = -200*Game.SPEED_TO_FIXED;

             outerRotationSpeed += ( Car.TURN_ANGLE_F*8*dtMs) >> 10;

             if( outerRotationSpeed > 0 )
                outerRotationSpeed = 0;
         }
      }

      if( outerMovementNew.x > 0 )
      {
         if( outerMovementNew.x > 2*4*Game.SPEED_TO_FIXED  )
             outerMovementNew.x = 2*4*Game.SPEED_TO_FIXED ;

         outerMovementNew.x -= ( 4096*dtMs)>>10;
         if( outerMovementNew.x < 0)
            outerMovementNew.x = 0;
      }
      else
      {
         if( outerMovementNew.x < 0 )
         {
            if( outerMovementNew.x < -2*4*Game.SPEED_TO_FIXED  )
                outerMovementNew.x = -2*4*Game.SPEED_TO_FIXED ;

            outerMovementNew.x += ( 4096*dtMs)>>10;
            if( outerMovementNew.x > 0 )
               outerMovementNew.x = 0;
         }
      }     
      if( outerMovementNew.y > 0 )
      {
         if( outerMovementNew.y > 2*4*Game.SPEED_TO_FIXED  )
             outerMovementNew.y = 2*4*Game.SPEED_TO_FIXED ;

         outerMovementNew.y -= ( 4096*dtMs)>>10;
         if( outerMovementNew.y < 0 )
            outerMovementNew.y = 0;
      }
      else
      {
         if( outerMovementNew.y < 0 )
         {
            if( outerMovementNew.y < -2*4*Game.SPEED_TO_FIXED  )
                outerMovementNew.y = -2*4*Game.SPEED_TO_FIXED ;

            outerMovementNew.y += ( 4096*dtMs)>>10;
            if( outerMovementNew.y > 0 )
               outerMovementNew.y = 0;
         }
      } 
   }
   
   /**
    * Length of the combined drive and outer velocity, from Mat.sqrtFixedInt of its squared length.
    */
   int getMovementSummarySpeed()
   {
       Vect s = new Vect();
       s.x = movementDeltaSec.x + outerMovementNew.x;
       s.y = movementDeltaSec.y + outerMovementNew.y;
       return Mat.sqrtFixedInt(s.lengthSqr());      
   }
   
   /**
    * Splits a push at impactPoint into spin and straight movement; movementFromForce is normalized
    * in place. Its component across the lever arm (n) gives spin proportional to
    * movementUnit/|impactPoint|², converted with Mat.rad2deg10 plus a fixed 5120; its component
    * toward the centre (m) adds movement along m to outerMovementNew.
    */
   void applyForce( Vect impactPoint, Vect movementFromForce, int movementUnit )
   {
      // impact point must be relative to the center of gravity
      movementFromForce.normalize();
      Vect n = new Vect(-impactPoint.y,impactPoint.x);
      n.normalize();
      Vect m = new Vect(-impactPoint.x,-impactPoint.y);
      m.normalize();

      int sinTheta = n.dotProduct(movementFromForce);
      int cosTheta = m.dotProduct(movementFromForce);

      int impactToGravityCenterSquaredF = impactPoint.lengthSqr();
      // A zero-length lever arm would divide by zero, so 1 is used instead.
      if( impactToGravityCenterSquaredF == 0 )
          impactToGravityCenterSquaredF = 1;
      
      // Rotation
      int rotAngle = ((sinTheta*movementUnit/impactToGravityCenterSquaredF)*2);

      int carAngleRotationSpeed = Mat.rad2deg10(rotAngle);
      int fixTheTurning = 5120;
      carAngleRotationSpeed += fixTheTurning;

      this.outerRotationSpeed += carAngleRotationSpeed;

      // Movement forward or backward
      int forwardSpeedF = (cosTheta*movementUnit)>>10;
      outerMovementNew.x = outerMovementNew.x + ((m.x*forwardSpeedF)>>10);
      outerMovementNew.y = outerMovementNew.y + ((m.y*forwardSpeedF)>>10);
   }



   /**
    * Updates drift, sums steering and outer spin, and proposes a new exact heading wrapped by
    * trimAngle plus its snapped sector; only the proposed box is rebuilt.
    */
   void rotate(int dtMs )
   {
      rotationUpdate(dtMs);   
      rotationSpeedF = driveRotationSpeedF + outerRotationSpeed;
      
      proposedbodyAngleExactF = trimAngle(bodyAngleExactF+((rotationSpeedF*dtMs)>>10));
      proposedBodyAngleF = roundToBodyAngle(proposedbodyAngleExactF);

      geometryUpdate();
   }
   

   /**
    * Decays the outer movement, then proposes position + mtdx/mtdy + (drive + outer
    * velocity)*dtMs/1024; a velocity x of 2048 over 50 ms adds 100.
    */
   void  move( int dtMs )
   {
      outerMovementUpdate(dtMs);
      
      proposedPositionXf = positionXf + mtdx + (((movementDeltaSec.x+outerMovementNew.x)*dtMs)>>10);
      proposedPositionYf = positionYf + mtdy + (((movementDeltaSec.y+outerMovementNew.y)*dtMs)>>10);

      geometryUpdate();
   }

   /**
    * Commits the proposed position and headings and copies the proposed vertex values into
    * boundingBox, then refreshes the smoke emitter points; wheel positions are left to
    * geometryWheelsUpdateVisiblePos.
    */
   void accept()
   {
    positionXf  = proposedPositionXf;
    positionYf  = proposedPositionYf;
    bodyAngleF = proposedBodyAngleF;

    bodyAngleExactF = proposedbodyAngleExactF;

    this.boundingBox.vertices[0].set(proposedBoundingBox.vertices[0]);
    this.boundingBox.vertices[1].set(proposedBoundingBox.vertices[1]);
    this.boundingBox.vertices[2].set(proposedBoundingBox.vertices[2]);
    this.boundingBox.vertices[3].set(proposedBoundingBox.vertices[3]);

    // update visible stuff
    geometryVisibleUpdate();
   }

   /**
    * Clears both heading offsets and both rotation rates, so movement follows the body heading
    * again.
    */
   void adjustMovementToBodyAngle()
   {
      driveDifferenceAngleF = 0;
      driveRotationSpeedF = 0;
      outerDifferenceAngleF = 0;
      outerRotationSpeed = 0;
   }

   /**
    * Removes a tenth of the speed; integer division leaves magnitudes under 10 unchanged, e.g.
    * 1000 becomes 900.
    */
   void speedDecrease()
   {
      driveSpeed-= driveSpeed/10;
   }

   /**
    * Scales a y value by geometryVerticalMultipier/1024 and adds geometryVerticalOffset; applied
    * to every rotated point of the box, mp, wheels and smoke.
    */
   int perspectiveTransform( int val )
   {
      return (val*carType.geometryVerticalMultipier>>10)+carType.geometryVerticalOffset;
   }

   /**
    * mp starts 2*ONE along the heading direction; geometryUpdate rotates it by the proposed
    * heading and keeps it on the map.
    */
   private Vect mpDefault = new Vect( 0, PlayScreen.ONE*2 );

   Vect mp = new Vect( 0, PlayScreen.ONE*2 );

   Vect bcRDefault = new Vect(0,-1622);
   Vect bcR = new Vect(0,0);

   Vect bcFDefault = new Vect(0,-1408);
   Vect bcF = new Vect(0,0);

   /**
    * Rebuilds the proposed box from carType.geometryBody at the proposed snapped heading and
    * position, then places mp and clamps it to 0..widthTotalF-1 and 0..heightTotalF-1.
    */
   void geometryUpdate()
   {
      for( int i=0; i<4; i++)
      {
         proposedBoundingBox.vertices[i].rotate(  carType.geometryBody[i], proposedBodyAngleF );
         proposedBoundingBox.vertices[i].y = perspectiveTransform(proposedBoundingBox.vertices[i].y);
         proposedBoundingBox.vertices[i].x += proposedPositionXf;
         proposedBoundingBox.vertices[i].y += proposedPositionYf;
      }

      mp.rotate(mpDefault, proposedBodyAngleF );
      mp.y = perspectiveTransform(mp.y);
      mp.x += proposedPositionXf;
      mp.y += proposedPositionYf;
      
      if( mp.x < 0 )
         mp.x = 0;
      else
          if( mp.x >= Map.widthTotalF )
            mp.x = Map.widthTotalF-1;
      if( mp.y < 0 )
         mp.y = 0;
      else
          if( mp.y >= Map.heightTotalF )
            mp.y = Map.heightTotalF-1;
   }

   /**
    * True when drift exceeds 50 degrees, no outer movement is active and speed is above a quarter
    * of vMaxF; with vMaxF 4096 the speed must exceed 1024.
    */
   boolean isTyres()
   {
      return (Mat.abs(driveDifferenceAngleF) > 50*PlayScreen.DEG_TO_FIXED ) && 
      outerMovementNew.x == 0 && outerMovementNew.y == 0 
      &&  ( driveSpeed > carType.vMaxF>>2);
   }

   /**
    * Uses the exact heading and committed position, while the body box uses the snapped heading.
    */
   void geometryWheelsUpdateVisiblePos()
   {
      for( int i=0; i<4; i++)
      {
         geometryCurrentWheels[i].rotate(  carType.geometryWheels[i], bodyAngleExactF );
         geometryCurrentWheels[i].y = perspectiveTransform( geometryCurrentWheels[i].y );
         geometryCurrentWheels[i].x += this.positionXf;
         geometryCurrentWheels[i].y += this.positionYf;
      }
   }

   /**
    * Smoke points follow the snapped heading and committed position, raised by 256 after the
    * perspective transform.
    */
   void geometryVisibleUpdate()
   {
      this.geometryCurrentSmokeEmiterLeft.rotate(  carType.geometrySmokeEmiterLeft, bodyAngleF);
      this.geometryCurrentSmokeEmiterLeft.y = perspectiveTransform( this.geometryCurrentSmokeEmiterLeft.y );
      this.geometryCurrentSmokeEmiterLeft.y -=256;
      this.geometryCurrentSmokeEmiterLeft.x += this.positionXf;
      this.geometryCurrentSmokeEmiterLeft.y += this.positionYf;

      this.geometryCurrentSmokeEmiterRight.rotate(  carType.geometrySmokeEmiterRight, bodyAngleF);
      this.geometryCurrentSmokeEmiterRight.y = perspectiveTransform( this.geometryCurrentSmokeEmiterRight.y );
      this.geometryCurrentSmokeEmiterRight.y -=256;
      this.geometryCurrentSmokeEmiterRight.x += this.positionXf;
      this.geometryCurrentSmokeEmiterRight.y += this.positionYf;
   }



   public int getGear(){return gear;}



   /**
    * a is a sector index 0..15, e.g. 4 gives 4*TURN_ANGLE_F, a quarter turn; all four heading
    * fields get the same value.
    */
   public void setAngle(int a )
   {
      bodyAngleExactF = proposedbodyAngleExactF=proposedBodyAngleF = bodyAngleF = a*TURN_ANGLE_F;
   }
   
   /**
    * Reads bodyAngleF>>10 as degrees, as the thresholds show, and maps it to a direction: above
    * 315 or up to 45 gives 3, above 225 gives 1, above 135 gives 2, above 45 gives 0.
    */
   public void setDirectionFromBodyAngle()
   {
       int a16 = bodyAngleF>>10;
       if( a16 < 0 )
          a16 =0;

       if( a16 > 360-45 ) // 315
          direction = 3;
       else
          if( a16 > 180+45 )// 225
             direction = 1;
          else
              if( a16 > 180-45 )// 135 
                direction = 2;
              else
                  if( a16 > 45 )// 45 
                     direction = 0;
              else
                 direction = 3;
   }





   public int getBodyAngle() {
      return bodyAngleF;
   }

   public int getProposedBodyAngle() {
      return proposedBodyAngleF;
   }

   /**
    * Resets the car for a spawn. isClosed and isAbandoned are cleared before stateChange so
    * STATE_PARKED or STATE_ABANDONED can set them again; if spawnState equals the current state,
    * stateChange does nothing. geometryInit must come before accept, which copies the proposed box
    * into boundingBox.
    */
   void  init( CarType carType, int spawnTileXF, int spawnTileYF, int spawnBodyAngle16, byte spawnState )
   {
      this.type                     = 4;
      this.carType                  = carType;
      positionXf = spawnTileXF;
      proposedPositionXf = positionXf;
      positionYf = spawnTileYF;
      proposedPositionYf = positionYf;
      isClosed = false;
      isAbandoned = false;
      setAngle(spawnBodyAngle16);
      aiMovingDestAngle = aiMovingAngle = bodyAngleF;
      setDirectionFromBodyAngle();
      stateChange(spawnState);
      this.spawnState       = spawnState;
      this.spawnBodyAngle16   = spawnBodyAngle16;
      spawnPositionXf    = positionXf;
      spawnPositionYf    = positionYf;
      // Full energy; speedClamp limits speed as this drops.
      energyPoints               = this.carType.energyPointsMax;
      driveDifferenceAngleF = 0;
      gear                     = GEAR_N;
      particleSystemCarSmokeLeft = null; 
      particleSystemCarSmokeRight = null; 
      geometryInit();
      accept();
   }


   void init()
   {

   }

   /**
    * Alternates frames 0 and 1 with the animation counter while |driveSpeed| exceeds half of
    * SPEED_TO_FIXED; otherwise frame 0.
    */
   byte getCurrentFrame()
   {
      if( Mat.abs(driveSpeed)>Game.SPEED_TO_FIXED/2)
         return (byte)(animationFrameCounter&1);
      else
         return 0;
   }

   /**
    * Index 0..15 of the sector holding bodyAngleF, using the same scan as roundToBodyAngle, so the
    * last half-sector wraps to 0.
    */
   byte getCurrentSequence()
   {
      byte sequence = 0;

      for( int i = TURN_ANGLE_F>>1; i < DEG360F; i+= TURN_ANGLE_F, sequence++ )
      {
         if( this.bodyAngleF < i )
            return sequence;
      }

      return 0;
   }

   /**
    * Subtracts without clamping, so energy can drop below zero; returns true once it is zero or
    * less.
    */
   boolean  damageTake( int damagePoints )
   {
      energyPoints                        -= damagePoints;
      if(energyPoints<=0)
         return true;
      return false;
   }

   /**
    * Runs only from stateChange: the moving-permission, traffic-light, abandoned and parked states
    * set speed to zero, the traffic-light wait also draws a start time from
    * Util.getRandom(100,500), abandoned sets isAbandoned and parked sets isClosed; other states
    * change nothing.
    */
   private void stateInit()
   {
      switch( this.state )
      {
         case STATE_NOT_POSSIBLE_TO_STEAL:
            break;

         case STATE_WAITING_FOR_SPAWN:
            break;

         case STATE_WAITING_FOR_MOVING_PERMISSION:
            driveSpeed = 0;
            break;

         case STATE_WAITING_FOR_TRAFFIC_LIGHT:
            driveSpeed = 0;
            trafficControlTimeToStart = ( short )Util.getRandom(100,500);
            break;
            
         case STATE_ABANDONED:
            isAbandoned = true;
           driveSpeed = 0;
           
           break;

         case STATE_OWNED_BY_PLAYER:
           
           break;
            
         case STATE_PARKED:
           isClosed = true;
           driveSpeed = 0;
           
           break;
           
         default:
           break;
      }
   }



   /**
    * stateChange saves the state being left, so two calls swing back and forth between the same
    * two states.
    */
   void statePrevious(){stateChange( this.statePrevoius);}
   /**
    * Sets STATE_UNDEFINED without stateInit or timer reset, so the next stateChange to any defined
    * state takes effect.
    */
   void stateReset(){ this.state = Car.STATE_UNDEFINED;};
   /**
    * A change to the current state is ignored and stateTime keeps running; otherwise the old state
    * is saved, stateTime and the animation counter are zeroed, and stateInit applies the new
    * state's side effects.
    */
   void stateChange( byte state )
   {
      if( state != this.state )
      {
         animationFrameCounterReset();

         this.statePrevoius = this.state;
         this.state = state;
         this.stateTime ^= this.stateTime;

         stateInit();
      }
   }

   byte getState()      { return this.state; }
}
