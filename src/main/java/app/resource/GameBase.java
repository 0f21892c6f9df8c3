package app.resource;

/**
 * Base of the game's static globals (GameShop); it adds no members of its own.
 */
public class GameBase {
}
