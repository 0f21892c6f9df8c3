14
Invincible
All weapons
Weapon 1
Weapon 2
Weapon 3
Weapon 4
Ammo
Health regen
Refill
Refill
Refill
Revive here
Unlock the last levels
Unlock the next levels
