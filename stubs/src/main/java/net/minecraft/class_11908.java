// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** KeyInput: one key press (GLFW key codes; 256 is Escape). */
public record class_11908(int key, int scancode, int modifiers) {
}
