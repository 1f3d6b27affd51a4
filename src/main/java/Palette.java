/**
 * Colours of the primitive sprites (ids 44 to 47), indexed by tableA[5]. The shipped /d0 names
 * them by index: black, white, yellow, red, grey, grass, water, sand, forest, rock, snow, ice,
 * pine, blue, menu, panel, grid, green, orange, purple.
 */
public final class Palette {
	static final int[] colors = {
		0x000000, 0xFFFFFF, 0xFFE000, 0xD02020, 0x505050,
		0x3C8C28, 0x2850B4, 0xC8B46E, 0x1E5A1E, 0x808080,
		0xE6EEF5, 0xA0D2E6, 0x285A46, 0x3050D0, 0x1E2846,
		0x28325A, 0x1E4650, 0x30C030, 0xE08020, 0x8040C0,
	};
}
