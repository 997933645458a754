public final class Particle {

    float velocityX = randomSign() ? GameState.random.nextFloat() : -GameState.random.nextFloat();
    float velocityY = randomSign() ? GameState.random.nextFloat() : -GameState.random.nextFloat();
    float fallSpeed = -(GameState.random.nextFloat() * 0.001F + 0.01F);

    public Particle() {
        // Draws one more value from the shared generator; the result is not kept
        GameState.random.nextInt(3);
    }

    /**
     * nextInt can be negative, so the remainder is -1, 0 or 1; any odd value gives true.
     */
    public final boolean randomSign() {
        return GameState.random.nextInt() % 2 != 0;
    }
}
